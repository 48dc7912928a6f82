/*
 * Handles view links by saving the link's host and path into LocalStorage under VNET keys, then
 * opens MainActivity and closes itself.
 */
package com.belroto.partneratarikafa.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belroto.core.dblib.LocalStorage;

public class AdSchemeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        LocalStorage localStorage = new LocalStorage(this);

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            String host = uri.getHost();

            String ad=uri.getPath();

            Intent mainIntent = new Intent(AdSchemeActivity.this ,MainActivity.class);



            if (host!=null){
                // Only the hosts home, video and live are saved, each with its whole path as the
                // ad; a link with host live and path /abc saves host live and ad /abc.
                if (host.equals("home") || host.equals("video") || host.equals("live")) {
                    localStorage.save("VNET_HOST", host);
                    localStorage.save("VNET_AD", ad);
                }

                // For video links this overwrites the VNET_AD saved just above with the part from
                // /VNET onward, and adds the id.
                if (host.equals("video") && uri.getPath().contains("/VNET")) {
                    // The path must contain "/VNET" after the id. For example, "/123/VNET/x" gives
                    // id "123" and ad "/VNET/x". Without it no video is stored.
                    String videoId = uri.getPath().substring(1, uri.getPath().indexOf("/VNET"));
                    String videoAd = uri.getPath().substring(uri.getPath().indexOf("/VNET"), uri.getPath().length());
                    localStorage.save("VNET_VIDEO", videoId);
                    localStorage.save("VNET_AD", videoAd);
                }

            }

            // MainActivity opens for every view link, including unknown or missing hosts, for
            // which nothing was saved.
            startActivity(mainIntent);
            this.finish();

        }
    }
}
