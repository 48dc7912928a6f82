/*
 * Process-wide holder that sets up third-party SDKs, networking, crash reporting and analytics
 * once when the app starts, then hands the shared objects to screens through getters. onCreate
 * runs the setup in a fixed order: social SDKs first, then LocalStorage and the OkHttp client,
 * then the ad zone table, then crash reporting configured from a URL read out of LocalStorage,
 * then comScore and two Google Analytics trackers. Utils is built last because it takes the
 * storage, the client and both trackers. This class never assigns liveDetails, events, gso or
 * googleApiClient itself, so they stay null until their setters are called.
 */
package com.belroto.partneratarikafa;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.comscore.analytics.comScore;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.models.Events;
import com.belroto.partneratarikafa.models.LiveDetails;
import com.belroto.partneratarikafa.utils.Utils;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        customReportContent = {
                ReportField.SETTINGS_SECURE,
                ReportField.PHONE_MODEL,
                ReportField.BRAND,
                ReportField.USER_EMAIL,
                ReportField.APP_VERSION_CODE,
                ReportField.PACKAGE_NAME,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.LOGCAT,
                ReportField.STACK_TRACE,
                ReportField.CUSTOM_DATA
        }
)
public class PartnerApplication extends Application {

    static final public int RC_SIGN_IN = 9001;
    TwitterAuthConfig authConfig;
    Events events;
    LocalStorage localStorage;
    OkHttpClient client;
    Utils utils;
    // Maps placement names to zone ids; filled in onCreate, and getAdZoneIds returns this same map
    // rather than a copy.
    HashMap<String, String> adZoneIds =new HashMap<String, String>();
    LiveDetails liveDetails;
    // Starts empty and is never filled here; only setMenuDetailsObject replaces it.
    HashMap<String, ArrayList> menuDetailsObject = new HashMap<String, ArrayList>();
    GoogleSignInOptions gso;
    GoogleApiClient googleApiClient;
    // Outer key to an inner map of name to OkHttp Cookie; onCreate swaps in a new empty map, and
    // getCookies hands out that instance itself, so changes made through it are seen by every
    // caller.
    HashMap<String, HashMap<String, Cookie>> cookies=new HashMap<>();


    // Ends this process outright when the system reports low memory, so every field here is lost
    // and rebuilt by onCreate on the next start.
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.runFinalization();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // MultiDex.install must run here, right after the base context is attached and before
    // onCreate, so the setup code can load classes from secondary dex files.
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public HashMap<String, HashMap<String, Cookie>> getCookies() {
        return cookies;
    }

    // Wraps one call in two passes over the given java.net CookieStore; the request and response
    // pass through untouched, and only the stored cookies change.
    public class CookieBaker implements Interceptor {
        private CookieStore cookieStore;
        public CookieBaker(CookieStore cookieStore) {
            this.cookieStore=cookieStore;

        }

        @Override public Response intercept(Chain chain) throws IOException {

            // set the version of each cookie, just before it gets "baked"
            for( HttpCookie cookie : cookieStore.getCookies() ) cookie.setVersion(0);

            Response res = chain.proceed(chain.request());

            // reset the version of the cookies stored after the response
            for( HttpCookie cookie : cookieStore.getCookies() ) cookie.setVersion(0);
            return res;

        }
    }

    // Sends every request with the fixed userAgent; header() replaces any User-Agent the request
    // already carried instead of adding a second one.
    public class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The Facebook SDK has to be initialized before activateApp below, which depends on it.
        FacebookSdk.sdkInitialize(this,5);

        // Logs the 'app activate' App Event.
        AppEventsLogger.activateApp(this);


        // Key and secret come from string resources; Fabric starts the Twitter kit with this
        // config, and the same config is kept for getAuthConfig.
        authConfig =
                new TwitterAuthConfig(getResources().getString(R.string.twitter_key), getResources().getString(R.string.twitter_secret));
        Fabric.with(this, new Twitter(authConfig));


        cookies =  new HashMap<>();
        // LocalStorage must exist before the crash reporting check below, which reads its URL from
        // it.
        localStorage = new LocalStorage(this);
        // The shared client adds the same User-Agent header to each request it sends; getClient
        // and Utils both receive this instance.
        client = new OkHttpClient.Builder()
                .addInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Linux; <Android Version>; <Build Tag etc.>) AppleWebKit/<WebKit Rev> (KHTML, like Gecko) Chrome/<Chrome Rev> Mobile Safari/<WebKit Rev>"))
                .build();


        // Each name is put once; a repeated key would replace the earlier id, and lookups must use
        // these exact names.
        adZoneIds.put("Banner320x50", "52282");
        adZoneIds.put("Banner320x100", "52350");
        adZoneIds.put("Banner300x250", "52430");
        adZoneIds.put("GoogleBanner320x50", "52376");
        adZoneIds.put("GoogleBanner320x100", "52387");
        adZoneIds.put("GoogleBanner320x100Repeat", "52445");
        adZoneIds.put("GoogleBanner300x250", "52432");
        adZoneIds.put("GoogleBanner300x250Bottom", "152534");
        adZoneIds.put("ContentBranding", "52374");
        adZoneIds.put("Companion", "52340");
        adZoneIds.put("Masthead", "52342");
        adZoneIds.put("Postroll", "52347");
        adZoneIds.put("Preroll", "52285");
        adZoneIds.put("LiveBrandMessage", "52424");
        adZoneIds.put("LeaderboardBanner", "52422");
        adZoneIds.put("FullScreenLogo", "52423");
        adZoneIds.put("Cover", "52419");
        adZoneIds.put("SponsorBanner", "52421");
        adZoneIds.put("SponsorSplash", "52418");

        adZoneIds.put("Interstitial", "52523");

        // Crash reporting is set up only when a non-empty URL was stored under
        // settings.crashReporting.url and ACRA is not yet initialised; with an empty or missing
        // value the app runs without it.
        if (!localStorage.getString("settings.crashReporting.url","").equals("") && !ACRA.isInitialised()) {
            ACRA.DEV_LOGGING = false;
            try {
                // Reports go to the stored URL as JSON; a configuration error is only printed, and
                // startup continues without crash reporting.
                ACRA.init(this, new ConfigurationBuilder(this)
                        .setFormUri(localStorage.getString("settings.crashReporting.url",""))
                        .setReportType(HttpSender.Type.JSON)
                        .setBuildConfigClass(BuildConfig.class)
                        .build(), true);
                // Tags every report with the development_version string resource.
                ACRA.getErrorReporter().putCustomData("DEVELOPMENT_VERSION", getResources().getString(R.string.development_version));
            } catch (ACRAConfigurationException e) {
                e.printStackTrace();
            }
        }

        // comScore gets its context and name before start is called last; the app name joins the
        // fixed prefix to the app_name resource, so a resource value of X gives
        // Belroto_Partner_App-X.
        comScore.setAppContext(this.getApplicationContext());
        comScore.setCustomerC2("YOUR_COMSCORE_CUSTOMER_C2");
        comScore.setPublisherSecret("YOUR_COMSCORE_PUBLISHER_SECRET");
        comScore.setAppName("Belroto_Partner_App-"+getResources().getString(R.string.app_name));
        comScore.enableAutoUpdate(120, false);
        comScore.setEnabled(true);
        comScore.start();

        // Google Analytics
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        // The global tracker also reports uncaught exceptions; the app tracker only collects
        // the advertising id.
        Tracker globalTracker = googleAnalytics.newTracker(getResources().getString(R.string.app_tracker_global));
        globalTracker.enableAdvertisingIdCollection(true);

        globalTracker.enableExceptionReporting(true);
        Tracker appTracker = googleAnalytics.newTracker(getResources().getString(R.string.app_tracker));
        appTracker.enableAdvertisingIdCollection(true);

        // Built last because it needs the storage, the client and both trackers created above;
        // getUtils returns null until this line has run.
        utils = new Utils(this,localStorage,client,globalTracker,appTracker);
    }

    // Nothing in this class sets liveDetails, so this returns null until setLiveDetails is called.
    public LiveDetails getLiveDetails() {

        return liveDetails;
    }

    public void setLiveDetails(LiveDetails liveDetails) {
        this.liveDetails = liveDetails;
    }

    public Events getEvents() {
        return events;
    }

    public void setEvents(Events events) {
        this.events = events;
    }

    public LocalStorage getLocalStorage() {
        return localStorage;
    }

    public void setLocalStorage(LocalStorage localStorage) {
        this.localStorage = localStorage;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public Utils getUtils() {
        return utils;
    }

    public void setUtils(Utils utils) {
        this.utils = utils;
    }

    public HashMap<String, String> getAdZoneIds() {
        return adZoneIds;
    }

    public void setAdZoneIds(HashMap<String, String> adZoneIds) {
        this.adZoneIds = adZoneIds;
    }

    public HashMap<String, ArrayList> getMenuDetailsObject() {
        return menuDetailsObject;
    }

    public void setMenuDetailsObject(HashMap<String, ArrayList> menuDetailsObject) {
        this.menuDetailsObject = menuDetailsObject;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public void setAuthConfig(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public GoogleSignInOptions getGso() {
        return gso;
    }

    public void setGso(GoogleSignInOptions gso) {
        this.gso = gso;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }
}
