/*
 * Models a video ad played before a video: the IMA tag string or flag it carries and, for each
 * playback event, a list of tracking URLs. It has no no-argument constructor, so AdManager's
 * reflective creation fails for it and the zone is skipped; it must be built with a client,
 * storage and cookie map.
 */
package com.belroto.core.adlib.model;

import com.belroto.core.dblib.LocalStorage;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;

/**
 * A video ad played before a video: the IMA tag it wraps and its tracking URLs by event.
 */
public class Preroll {
    public OkHttpClient okHttpClient;
    public LocalStorage localStorage;
    public HashMap<String, HashMap<String, Cookie>> cookies;

    public String imaString;
    public boolean isImaAd;
    /**
     * Each event list starts empty rather than null, so an event with no trackers is simply an
     * empty list.
     */
    public ArrayList<String> impressions = new ArrayList<>();
    public ArrayList<String> starts = new ArrayList<>();
    public ArrayList<String> firstQuartiles = new ArrayList<>();
    public ArrayList<String> midpoints = new ArrayList<>();
    public ArrayList<String> thirdQuartiles = new ArrayList<>();
    public ArrayList<String> completes = new ArrayList<>();
    public ArrayList<String> skips = new ArrayList<>();

    public Preroll(OkHttpClient okHttpClient, LocalStorage localStorage, HashMap<String, HashMap<String, Cookie>> cookies) {
        this.okHttpClient = okHttpClient;
        this.localStorage = localStorage;
        this.cookies = cookies;
    }
}
