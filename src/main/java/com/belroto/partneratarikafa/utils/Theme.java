package com.belroto.partneratarikafa.utils;

import android.graphics.Color;

/**
 * The channel's colours for bars, tab strips and their texts.
 */
public class Theme {
    public static int DARK_VIBRANT_BACKGROUND = Color.parseColor("#B3411A");
    public static int DARK_VIBRANT_TEXT = Color.WHITE;
    public static int VIBRANT_BACKGROUND = Color.parseColor("#EF5E24");
}
