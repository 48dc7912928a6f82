package com.belroto.partneratarikafa;

/**
 * Build facts that the Android build would generate; aapt makes none, and ACRA reads this class.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.belroto.partneratarikafa";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
