/*
 * Keeps one Google interstitial ad in static fields shared by every caller, loads it from an
 * Interstitial's unit code, and shows it on request. requestAndLoad must run first, because it
 * stores the Activity and the adview URL that show and the listener callbacks read later. The
 * listener clears the ad on close or failure so that a new load can start. It passes the
 * Interstitial's view and click URLs to SingleRequestClient when the ad opens or sends the user
 * out of the app. If show finds the ad not yet loaded, it polls on a Timer until the ad is ready.
 */
package com.belroto.partneratarikafa.utils.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.belroto.core.adlib.model.Interstitial;
import com.belroto.partneratarikafa.utils.network.SingleRequestClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Interstitial ad loader for the Google ads network.
 */

public class AdGoogleInterstitialLoader {
    /**
     * Set right after loadAd is issued and reset in onAdLoaded or onAdFailedToLoad, so it is true
     * only while a load is in flight.
     */
    private static boolean isLoadInitiated = false;
    private static InterstitialAd mInterstitialAd;
    private static Timer timer;
    /**
     * URL copied from the Interstitial's adview and passed to SingleRequestClient each time show
     * displays the ad; onAdClosed empties it, and an empty string means nothing is sent.
     */
    public static String adView = "";
    /**
     * Activity used to build the ad and SingleRequestClient in the listener, and to reach the UI
     * thread from the show poll; it stays null until requestAndLoad runs.
     */
    public static Activity activity;

    public static InterstitialAd getmInterstitialAd() {
        return mInterstitialAd;
    }

    public static void setmInterstitialAd(InterstitialAd mInterstitialAd) {
        AdGoogleInterstitialLoader.mInterstitialAd = mInterstitialAd;
    }

    /**
     * Only one interstitial is kept at a time. A call is ignored while a load is pending or while
     * an ad object still exists, and that object is cleared in onAdClosed and onAdFailedToLoad.
     */
    public static void requestAndLoad(Activity activity, final Interstitial interstitial) {
        if (isLoadInitiated || mInterstitialAd != null) {
            return;
        }

        adView = interstitial.adview;
        AdGoogleInterstitialLoader.activity = activity;
        mInterstitialAd = new InterstitialAd(AdGoogleInterstitialLoader.activity);
        mInterstitialAd.setAdUnitId(interstitial.code);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed ad is dropped like a closed one, so the next requestAndLoad starts a new
                // load; a show poll waiting for it stops.
                isLoadInitiated = false;
                mInterstitialAd = null;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                new SingleRequestClient(AdGoogleInterstitialLoader.activity).execute(interstitial.click);
                super.onAdLeftApplication();
            }

            @Override
            public void onAdClosed() {
                mInterstitialAd = null;
                adView = "";

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                super.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                isLoadInitiated = false;
            }

            @Override
            public void onAdOpened() {
                new SingleRequestClient(AdGoogleInterstitialLoader.activity).execute(interstitial.view);
                super.onAdOpened();
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);

        isLoadInitiated = true;
    }

    /**
     * Shows the ad at once if it is loaded. Otherwise it replaces any running poll with a new
     * Timer that checks every 500 ms, starting immediately, and shows the ad on the first tick
     * that finds it loaded.
     */
    public static void show(final Context context) {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            // A poll left from an earlier show call is stopped here so it cannot show the same ad
            // a second time.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            mInterstitialAd.show();

            if (adView != null && !adView.equals("")) {
                new SingleRequestClient(context).execute(adView);
            }
        } else {
            // Only one poll runs at a time; a repeated show call restarts the 500 ms cycle instead
            // of adding a second Timer.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            timer = new Timer();

            // poll until the ad is loaded, then show it once
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Timer ticks run on a background thread, so the check and the show are posted
                    // to the Activity's UI thread.
                    AdGoogleInterstitialLoader.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {

                                mInterstitialAd.show();

                                if (adView != null && !adView.equals("")) {
                                    new SingleRequestClient(context).execute(adView);
                                }

                                // Cancelling from inside the task ends the poll after this single
                                // show; onAdClosed and onAdFailedToLoad also end it.
                                timer.cancel();
                                timer = null;
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }
}
