/*
 * Keeps every setting in static fields and only counts start and foreground hits; unlike the real
 * comScore library, it sends no measurement data anywhere.
 */
package com.comscore.analytics;

import android.content.Context;

/**
 * Stand-in for comScore's analytics API (an analytics service that can't be had here). It keeps what
 * it is told and counts the foreground enter/exit calls and the hits it would send.
 */
public final class comScore {
    private static Context appContext;
    private static String customerC2, publisherSecret, appName;
    private static int autoUpdateInterval;
    private static boolean autoUpdateInForegroundOnly, enabled, started;
    private static int foregroundEnters, foregroundExits, hits;

    private comScore() {
    }

    public static void setAppContext(Context context) { appContext = context; }
    public static void setCustomerC2(String c2) { customerC2 = c2; }
    public static void setPublisherSecret(String secret) { publisherSecret = secret; }
    public static void setAppName(String name) { appName = name; }
    public static void setEnabled(boolean on) { enabled = on; }

    public static void enableAutoUpdate(int intervalSeconds, boolean foregroundOnly) {
        autoUpdateInterval = intervalSeconds;
        autoUpdateInForegroundOnly = foregroundOnly;
    }

    /** The start hit; counted only while enabled. */
    public static void start() {
        started = true;
        if (enabled) hits++;
    }

    public static void onEnterForeground() {
        foregroundEnters++;
        if (enabled && started) hits++;
    }

    public static void onExitForeground() {
        foregroundExits++;
    }

    public static Context getAppContext() { return appContext; }
    public static String getCustomerC2() { return customerC2; }
    public static String getPublisherSecret() { return publisherSecret; }
    public static String getAppName() { return appName; }
    public static int getAutoUpdateInterval() { return autoUpdateInterval; }
    public static boolean isAutoUpdateInForegroundOnly() { return autoUpdateInForegroundOnly; }
    public static boolean isEnabled() { return enabled; }
    public static int getForegroundEnters() { return foregroundEnters; }
    public static int getForegroundExits() { return foregroundExits; }
    public static int getHits() { return hits; }
}
