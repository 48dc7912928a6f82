/*
 * Sets up a WebView to show a web-based ad from a URL, and opens links the user taps in
 * AdBrowserActivity instead of inside the ad. A touch listener records that the user touched the
 * view. shouldOverrideUrlLoading uses that record to tell a tap-driven navigation from one the
 * page starts by itself. If any step of the setup throws, the method returns null instead of the
 * WebView.
 */
package com.belroto.partneratarikafa.utils.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belroto.core.adlib.ui.AdBrowserActivity;

/**
 * AdWebViewLoader for WebView Ads Network.
 */
public class AdWebViewLoader
{
    /**
     * Set by any touch, even a scroll, and cleared after the next overridden navigation; several
     * WebViews set up through one instance share this flag.
     */
    boolean isClicked = false;

    @SuppressLint("SetJavaScriptEnabled")
    public WebView loadWebView(final Activity activity, WebView webView, final String url, String hexColor)
    {
        try {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // enable native properties
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDatabaseEnabled(true);
            // disable forms and zoom
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSupportZoom(false);
            // clear SSL preferences and cache
            webView.clearSslPreferences();
            webView.clearCache(true);

            // disable focus and clicks from web-view
            webView.setFocusable(false);
            webView.setClickable(false);

            // decide which action is intended (w/click or scroll)
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // grab if touched
                    isClicked = true;
                    // Returning false leaves the touch to the WebView, so scrolling and link taps
                    // still work.
                    return false;
                }
            });

            final WebView adWebView = webView;

            // watch events
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String pageUrl) {
                    view.invalidate();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String clickedUrl) {
                    // Navigations that the page starts without a touch return false here and load
                    // inside the WebView.
                    if (isClicked) {
                        Intent i = new Intent(activity, AdBrowserActivity.class);
                        i.putExtra("url", clickedUrl);
                        activity.startActivity(i);

                        // reload the ad itself in place
                        adWebView.loadUrl(url);
                        isClicked = false;
                        // true keeps the WebView from loading clickedUrl over the ad.
                        return true;
                    }

                    return false;
                }
            });

            // parseColor throws on a malformed colour string; the catch below then makes the whole
            // call return null.
            webView.setBackgroundColor(Color.parseColor(hexColor));
            webView.loadUrl(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            webView = null;
        }

        return webView;
    }
}
