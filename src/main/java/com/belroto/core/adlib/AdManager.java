package com.belroto.core.adlib;

import android.app.Activity;
import android.content.Context;

import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.models.Item;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the ad server for the ads of a page and hands them to the listener as ad model objects: each answered
 * zone becomes the model class of the same name in com.belroto.core.adlib.model (Interstitial, GoogleBanner300x250,
 * Banner300x250, ...), and the Masthead zone an Item.AdMasthead; a zone whose model can't be made that way is
 * skipped. The server is found through the stored setting "adServer.url"; the link host and ad path of a deep
 * link, when there is one, go with the request.
 */
public class AdManager {
    public static final String DEFAULT_URL = "http://127.0.0.1:8089/ads";

    private final String host, ad;
    private final OkHttpClient client;
    private final LocalStorage localStorage;
    private final HashMap<String, HashMap<String, Cookie>> cookies;
    private final HashMap<String, String> adZoneIds;
    private Listener listener;

    public interface Listener {
        void onResponse(ArrayList<Object> response);

        void onFailure();

        void onError();

        void adDataLoad(long loadTime);
    }

    public AdManager(String host, String ad, Activity activity, OkHttpClient client, Context context, LocalStorage localStorage,
                     HashMap<String, HashMap<String, Cookie>> cookies, HashMap<String, String> adZoneIds) {
        this.host = host;
        this.ad = ad;
        this.client = client;
        this.localStorage = localStorage;
        this.cookies = cookies;
        this.adZoneIds = adZoneIds;
    }

    public void setRequestListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Requests the ads of page (and section) for the channel; onResponse gets the models, onFailure an error
     * answer, onError an unreachable server. vast, videoId and position narrow the request when given.
     */
    public void checkVast(String vast, String page, String section, String videoId, int position, String channelId, String apiVersion) {
        final long start = System.currentTimeMillis();
        StringBuilder zones = new StringBuilder();
        for (String id : adZoneIds.values()) zones.append(zones.length() == 0 ? "" : ",").append(id);
        HttpUrl.Builder url = HttpUrl.parse(localStorage.getString("adServer.url", DEFAULT_URL)).newBuilder()
                .addQueryParameter("page", page).addQueryParameter("section", section)
                .addQueryParameter("channel", channelId).addQueryParameter("v", apiVersion)
                .addQueryParameter("position", String.valueOf(position)).addQueryParameter("zones", zones.toString());
        if (vast != null && !vast.isEmpty()) url.addQueryParameter("vast", vast);
        if (videoId != null) url.addQueryParameter("video", videoId);
        if (host != null && !host.isEmpty()) url.addQueryParameter("host", host);
        if (ad != null && !ad.isEmpty()) url.addQueryParameter("ad", ad);
        final HttpUrl requestUrl = url.build();

        StringBuilder cookieHeader = new StringBuilder();
        HashMap<String, Cookie> stored = cookies.get(requestUrl.host());
        if (stored != null) {
            for (Cookie cookie : stored.values()) cookieHeader.append(cookie.name()).append('=').append(cookie.value()).append("; ");
        }
        Request.Builder request = new Request.Builder().url(requestUrl);
        if (cookieHeader.length() > 0) request.header("Cookie", cookieHeader.toString());

        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) listener.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                for (Cookie cookie : Cookie.parseAll(requestUrl, response.headers())) {
                    HashMap<String, Cookie> hostCookies = cookies.get(requestUrl.host());
                    if (hostCookies == null) cookies.put(requestUrl.host(), hostCookies = new HashMap<>());
                    hostCookies.put(cookie.name(), cookie);
                }
                ArrayList<Object> ads;
                try {
                    if (!response.isSuccessful()) throw new IOException("ad server answered " + response.code());
                    ads = parse(new JSONObject(body).getJSONArray("ads"));
                } catch (Exception e) {
                    if (listener != null) listener.onFailure();
                    return;
                }
                if (listener != null) {
                    listener.onResponse(ads);
                    listener.adDataLoad(System.currentTimeMillis() - start);
                }
            }
        });
    }

    private ArrayList<Object> parse(JSONArray answered) throws Exception {
        HashMap<String, String> zoneNames = new HashMap<>();
        for (Map.Entry<String, String> zone : adZoneIds.entrySet()) zoneNames.put(zone.getValue(), zone.getKey());

        ArrayList<Object> ads = new ArrayList<>();
        for (int i = 0; i < answered.length(); i++) {
            JSONObject json = answered.getJSONObject(i);
            String name = zoneNames.get(json.getString("zone"));
            if (name == null) continue;
            Object model;
            if (name.equals("Masthead")) {
                model = new Item.AdMasthead();
            } else {
                try {
                    model = Class.forName("com.belroto.core.adlib.model." + name).newInstance();
                } catch (ReflectiveOperationException e) {
                    // no such model, or one that can't be made without arguments (Preroll)
                    continue;
                }
            }
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                try {
                    Field field = model.getClass().getField(key);
                    field.set(model, json.getString(key));
                } catch (NoSuchFieldException ignored) {
                }
            }
            ads.add(model);
        }
        return ads;
    }
}
