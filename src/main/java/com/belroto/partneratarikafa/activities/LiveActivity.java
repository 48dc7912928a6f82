/*
 * Shows the live stream screen from the extras that MainActivity.openLive puts in. With
 * streamStatus "active", it reads the "banner" object of the wholeObject JSON, shows its text and
 * plays its "hls" address in a VideoView; any other status shows a no-stream message.
 */
package com.belroto.partneratarikafa.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live stream: plays it while its status is "active", and says so when it is not.
 */
public class LiveActivity extends AppCompatActivity {
    TextView txtLiveStatus;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        txtLiveStatus = new TextView(this);
        txtLiveStatus.setPadding(32, 32, 32, 32);
        videoView = new VideoView(this);
        layout.addView(txtLiveStatus);
        layout.addView(videoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        // Putting the literal first makes a missing extra count as not active instead of throwing.
        if ("active".equals(getIntent().getStringExtra("streamStatus"))) {
            try {
                JSONObject banner = new JSONObject(getIntent().getStringExtra("wholeObject")).getJSONObject("banner");
                // A banner without "text" falls back to a generic live caption.
                txtLiveStatus.setText(banner.optString("text", "Canlı yayın"));
                videoView.setVideoURI(Uri.parse(banner.getString("hls")));
                videoView.start();
            } catch (JSONException e) {
                // Unparsable JSON or a missing banner or hls field ends here, with a message and
                // no playback.
                txtLiveStatus.setText("Canlı yayın açılamadı.");
            }
        } else {
            txtLiveStatus.setText("Şu anda canlı yayın yok.");
        }
    }
}
