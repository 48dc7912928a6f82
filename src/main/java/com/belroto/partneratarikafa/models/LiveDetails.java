package com.belroto.partneratarikafa.models;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The channel's live stream: its status ("active" while it runs), viewers, time to live, the banner values
 * (area, text, color, hls) and the whole answer as JSON for the live screen.
 */
public class LiveDetails {
    private final String status, viewers, ttl, wholeObject;
    private final HashMap<String, Object> bannerValues = new HashMap<>();

    public LiveDetails(JSONObject json) {
        status = json.optString("status", "passive");
        viewers = json.optString("viewers", "0");
        ttl = json.optString("ttl", "0");
        wholeObject = json.toString();
        JSONObject banner = json.optJSONObject("banner");
        if (banner != null) {
            for (Iterator<String> keys = banner.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bannerValues.put(key, banner.opt(key));
            }
        }
    }

    public String getStatus() { return status; }
    public String getViewers() { return viewers; }
    public String getTtl() { return ttl; }
    public String getWholeObject() { return wholeObject; }
    public HashMap<String, Object> getBannerValues() { return bannerValues; }
}
