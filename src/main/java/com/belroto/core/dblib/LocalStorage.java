/*
 * Wraps one private SharedPreferences file named LocalStorage, reached through the application
 * context, and keeps every value as a string; getInt parses on read. Writes use apply, so they
 * return at once and reach disk later.
 */
package com.belroto.core.dblib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage that survives restarts; every screen reads back what another saved under the same key.
 */
public class LocalStorage {
    private static final String PREFERENCES = "LocalStorage";

    private final SharedPreferences preferences;

    public LocalStorage(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = preferences.getString(key, null);
        try {
            // A missing key and text that is not a whole number, such as "12a", both give
            // defaultValue.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
