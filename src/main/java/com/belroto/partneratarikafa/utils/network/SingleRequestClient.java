package com.belroto.partneratarikafa.utils.network;

import android.content.Context;

import com.belroto.partneratarikafa.PartnerApplication;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends one tracking ping (a GET whose answer nobody reads) off the main thread, through the app's HTTP client.
 */
public class SingleRequestClient {
    private final Context context;

    public SingleRequestClient(Context context) {
        this.context = context;
    }

    /** Pings the URL; a null or empty URL is skipped. */
    public void execute(String url) {
        if (url == null || url.isEmpty()) return;
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            return;
        }
        ((PartnerApplication) context.getApplicationContext()).getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
