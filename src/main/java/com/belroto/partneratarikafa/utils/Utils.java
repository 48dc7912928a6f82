package com.belroto.partneratarikafa.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belroto.core.adlib.ui.AdBrowserActivity;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.models.Events;
import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.utils.ads.AdWebViewLoader;
import com.belroto.partneratarikafa.utils.network.SingleRequestClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The app's shared helpers, built once by PartnerApplication: number formatting, the app's web view, bar
 * colours, the ad web view loader, analytics (Google Analytics on the two trackers, Gemius page views), event
 * ping URLs and the About/Contact pages.
 */
public class Utils {
    private final Application application;
    private final LocalStorage localStorage;
    private final AdWebViewLoader adWebViewLoader = new AdWebViewLoader();
    private final GoogleAnalytics googleAnalytics;
    private final Gemius gemius = new Gemius();
    private final Nstat nstat = new Nstat();
    private final FragmentHelper fragmentHelper = new FragmentHelper();

    public Utils(Application application, LocalStorage localStorage, OkHttpClient client, Tracker globalTracker, Tracker appTracker) {
        this.application = application;
        this.localStorage = localStorage;
        this.googleAnalytics = new GoogleAnalytics(globalTracker, appTracker);
    }

    /** Groups the digits of a whole number with dots: "1234567" gives "1.234.567"; other text comes back as it is. */
    public static String formatNumber(String number) {
        try {
            DecimalFormat format = new DecimalFormat("#,###", new DecimalFormatSymbols(Locale.US));
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
            symbols.setGroupingSeparator('.');
            format.setDecimalFormatSymbols(symbols);
            return format.format(Long.parseLong(number.trim()));
        } catch (RuntimeException e) {
            return number;
        }
    }

    public float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** The channel API's base URL: the stored setting "api.url", else the app's api_url. */
    public String getApiUrl() {
        return localStorage.getString("api.url", application.getString(R.string.api_url));
    }

    /** Opens the URL in the app's web view screen. */
    public void openWebView(String url, Activity activity) {
        Intent intent = new Intent(activity, AdBrowserActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /** Colours the activity's action bar and status bar with the theme's colour. */
    public void colorComponentsNormal(Activity activity) {
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Theme.DARK_VIBRANT_BACKGROUND));
        }
        activity.getWindow().setStatusBarColor(Theme.DARK_VIBRANT_BACKGROUND);
    }

    public AdWebViewLoader getAdWebViewLoader() { return adWebViewLoader; }
    public GoogleAnalytics getGoogleAnalytics() { return googleAnalytics; }
    public Gemius getGemius() { return gemius; }
    public Nstat getNstat() { return nstat; }
    public FragmentHelper getFragmentHelper() { return fragmentHelper; }

    /** Screen and event hits, sent on both trackers. */
    public static class GoogleAnalytics {
        private final Tracker[] trackers;

        GoogleAnalytics(Tracker... trackers) {
            this.trackers = trackers;
        }

        public void sendScreenAnalyticsPage(String page) {
            for (Tracker tracker : trackers) {
                tracker.setScreenName(page);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        /** A screen hit for an event on a page, named "event/page". */
        public void sendScreenAnalyticsRandom(String event, String page) {
            sendScreenAnalyticsPage(event + "/" + page);
        }

        public void sendEventAnalytics(String category, String action) {
            for (Tracker tracker : trackers) {
                tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
            }
        }
    }

    /** Gemius page views: the main page and the other pages. */
    public class Gemius {
        public void sendGemiusMainTrack() {
            send("main");
        }

        public void sendGemiusSecondTrack() {
            send("second");
        }

        private void send(String hit) {
            new SingleRequestClient(application).execute(HttpUrl.parse(getApiUrl() + "/track/gemius").newBuilder()
                    .addQueryParameter("hit", hit).addQueryParameter("channel", application.getString(R.string.channel_id))
                    .build().toString());
        }
    }

    /** Event ping URLs, from the channel's event settings. */
    public static class Nstat {
        /** The ping URL for an event of the channel about the video (when given); null without event settings. */
        public String getEventUrl(String channelId, String event, Item.Video video, Events events) {
            if (events == null || events.eventObjects.get("url") == null) return null;
            HttpUrl.Builder url = HttpUrl.parse(events.eventObjects.get("url")).newBuilder()
                    .addQueryParameter("channel", channelId).addQueryParameter("event", event);
            if (video != null && video.videoObjectsString.get("id") != null) {
                url.addQueryParameter("video", video.videoObjectsString.get("id"));
            }
            return url.build().toString();
        }
    }

    /** The About and Contact pages: the channel's texts from its settings. */
    public class FragmentHelper {
        public ArrayList<Fragment> getContactAboutFragments() {
            return new ArrayList<Fragment>(Arrays.asList(TextPage.of(localStorage.getString("settings.about", "")),
                    TextPage.of(localStorage.getString("settings.contact", ""))));
        }

        public ArrayList<String> getContactAboutTitles() {
            return new ArrayList<>(Arrays.asList("Hakkımızda", "İletişim"));
        }
    }

    /** A page that shows one text. */
    public static class TextPage extends Fragment {
        static TextPage of(String text) {
            TextPage page = new TextPage();
            Bundle arguments = new Bundle();
            arguments.putString("text", text);
            page.setArguments(arguments);
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            TextView textView = new TextView(inflater.getContext());
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText(getArguments().getString("text"));
            return textView;
        }
    }
}
