/*
 * Shows an ad's target page full screen in a WebView built in code, with JavaScript on; the back
 * key steps back through visited pages before it closes the screen.
 */
package com.belroto.core.adlib.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the "url" extra of its intent in a WebView; links followed there stay in it.
 */
public class AdBrowserActivity extends Activity {
    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        // With no "url" extra the view stays blank.
        if (url != null) webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // The activity closes only once the WebView has no earlier page left.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }
}
