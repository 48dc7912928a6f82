/*
 * Drives MainActivity end to end under Robolectric, against the channel server from AppRule that
 * the app reaches over HTTP on 127.0.0.1. Each test starts the activity through AppRule.startMain.
 * It then waits on the static state MainActivity keeps (pages, liveItem, currentVideo, isLogin,
 * adBanner) and on what the server records. Robolectric only records the activities the app
 * starts, so tests read those intents from the shadow application or activity and build them by
 * hand. Answers from OkHttp threads are posted to the main looper, which waitFor keeps running.
 */
package com.belroto.partneratarikafa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroto.core.adlib.model.Interstitial;
import com.belroto.core.adlib.ui.AdBrowserActivity;
import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.AppRule;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.fragments.ListViewFragment;
import com.belroto.partneratarikafa.fragments.SocialFeedFragment;
import com.belroto.partneratarikafa.utils.ads.AdGoogleInterstitialLoader;
import com.belroto.partneratarikafa.utils.ads.AdWebViewLoader;
import com.belroto.partneratarikafa.utils.login.LoginUserInterface;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void startShowsTheHomeListFromTheChannel() throws Exception {
        MainActivity activity = app.startMain();
        ListViewFragment home = (ListViewFragment) MainActivity.pages.get(0);
        // The playlist can hold items before the RecyclerView has laid out any row, so the wait is
        // on child views.
        app.waitFor(() -> home.recyclerView.getChildCount() > 0);
        // A fresh Video that holds only an id is enough for contains to find the item.
        assertTrue(home.playlist.objects.contains(video("v1")));
        // The menu has six entries, and surveyPositionMain indexes the one labelled Anket.
        assertEquals(6, MainActivity.metaBallMenu.getChildCount());
        assertEquals("Anket", ((TextView) MainActivity.metaBallMenu.getChildAt(MainActivity.surveyPositionMain)).getText().toString());
        assertTrue(activity.getSupportActionBar().isShowing());
        // The page-view hit arrives asynchronously, so this waits until the server's hit log holds
        // it.
        app.waitFor(() -> app.server.getHits().toString().contains("/track/gemius?hit=main&channel=1"));

        // started again, the app places the ads it already has with its first page
        app.waitFor(() -> home.playlist.objects.get(0) instanceof Item.AdMasthead);
        app.main.pause().stop().destroy();
        // The server now holds back its ad answer for 1.5 s, so the masthead seen right after the
        // second start comes from the ads the first run kept.
        app.server.adsMillis = 1500;
        // pages is static, so after this second start it holds the new activity's pages.
        ListViewFragment again = (ListViewFragment) app.startMain().pages.get(0);
        app.waitFor(() -> again.playlist.objects.get(0) instanceof Item.AdMasthead);
        // The banner kept in the static adBanner from the first run is placed again.
        assertTrue(again.playlist.objects.contains(MainActivity.adBanner));
    }

    static Item.Video video(String id) {
        Item.Video video = new Item.Video();
        video.videoObjectsString.put("id", id);
        return video;
    }

    @Test
    public void aVideoDeepLinkPlaysThatVideoOnce() throws Exception {
        Robolectric.buildActivity(AdSchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("atarikafa://video/v3"))).setup();
        assertEquals("a link without the ad path still opens the app", MainActivity.class.getName(),
                shadowOf(app.application).getNextStartedActivity().getComponent().getClassName());
        // With more path segments after the video id, everything from /VNET on is stored under
        // VNET_AD before MainActivity is started.
        Robolectric.buildActivity(AdSchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("atarikafa://video/v3/VNET/kampanya"))).setup();
        Intent next = shadowOf(app.application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/VNET/kampanya", app.localStorage.getString("VNET_AD", ""));
        // startMain builds MainActivity without the forwarded intent, yet v3 is opened, so what
        // the link set is kept outside that intent.
        app.startMain();
        // The wait is on the stream key and not just on a current video, so the video's own data
        // has arrived.
        app.waitFor(() -> MainActivity.currentVideo != null && MainActivity.currentVideo.videoObjectsString.containsKey("stream"));
        assertEquals("v3", MainActivity.currentVideo.videoObjectsString.get("id"));
        assertEquals(View.VISIBLE, MainActivity.draggableView.getVisibility());
        assertEquals(6, MainActivity.currentPlaylist.objects.size());
        assertEquals("", app.localStorage.getString("VNET_HOST", ""));
    }

    @Test
    public void theLiveItemFollowsTheLiveStatus() throws Exception {
        // The server answers with an active status for the all area, and each live answer is
        // delayed by 1.5 s.
        app.server.setLive("active", "all");
        app.server.liveMillis = 1500;
        MainActivity activity = app.startMain();
        ListViewFragment home = (ListViewFragment) MainActivity.pages.get(0), playlist = (ListViewFragment) MainActivity.pages.get(1);
        // no live answer of this status may still be on its way when the status changes
        app.waitFor(() -> MainActivity.liveItem.isVisible() && home.playlist.objects.get(0) instanceof Item.LiveBanner
                && app.application.getClient().dispatcher().runningCallsCount() == 0);
        // With no delay from here on, the later live answers arrive within the waits.
        app.server.liveMillis = 0;
        // Menu item 1 records an intent that carries the current status in streamStatus; the
        // intent is built into a LiveActivity by hand.
        shadowOf(activity).clickMenuItem(1);
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals("active", live.getStringExtra("streamStatus"));
        LiveActivity liveActivity = Robolectric.buildActivity(LiveActivity.class, live).setup().get();
        assertEquals("Atari Kafa şimdi canlı!", liveActivity.txtLiveStatus.getText().toString());

        app.server.setLive("passive", "none");
        // After page 1 reloads, the passive status reaches liveItem, which then hides.
        playlist.reload();
        app.waitFor(() -> !MainActivity.liveItem.isVisible());
        // The same intent is reused with only the extra changed, so streamStatus alone decides the
        // text.
        live.putExtra("streamStatus", "passive");
        assertEquals("Şu anda canlı yayın yok.", Robolectric.buildActivity(LiveActivity.class, live).setup().get().txtLiveStatus.getText().toString());
    }

    @Test
    public void aTwitterSignInStoresTheUser() throws Exception {
        MainActivity activity = app.startMain();
        // isLogin is reset so that the wait below sees the change the sign-in makes.
        MainActivity.isLogin = false;
        LoginUserInterface.show(activity, MainActivity.requestHelper, MainActivity.twitterAuthClient, "Giriş", "all", app.localStorage);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor(() -> MainActivity.isLogin);
        // The stored id is the platform and the user id joined by a dash.
        assertEquals("twitter-1001", app.localStorage.getString("belroto_user_id", ""));
        assertEquals("atarikafa_fan", app.localStorage.getString("belroto_user_name", ""));
        assertFalse(app.localStorage.getString("belroto_user_accessToken", "").isEmpty());
    }

    @Test
    public void aPostedCommentShowsInTheListAndOnThePost() throws Exception {
        MainActivity activity = app.startMain();
        // The wall comment setting is stored as on before the feed rows are bound.
        app.localStorage.save("settings.wall.comment", "true");
        app.signIn();
        SocialFeedFragment feed = (SocialFeedFragment) MainActivity.pages.get(2);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) feed.getView().findViewById(R.id.recyclerView);
        // More than five items means the first feed page has been loaded.
        app.waitFor(() -> list.getAdapter().getItemCount() > 5);
        // Clicking the comment area of row 0 records an intent for CommentActivity with from set
        // to feed.
        app.click(list, 0, R.id.commentLayout);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("feed", open.getStringExtra("from"));
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, open).setup().get();
        // The text is set, then the third child of the field's parent layout, the send control, is
        // clicked.
        comments.editComment.setText("Harika bölüm!");
        ((LinearLayout) comments.editComment.getParent()).getChildAt(2).performClick();
        app.waitFor(() -> comments.comments.size() == 1);
        // Each comment is listed as the user name, a colon and the text.
        assertEquals("Hayran: Harika bölüm!", comments.comments.get(0));
        // Both the comment count and the latest comment of the feed item follow the post.
        app.waitFor(() -> "1".equals(feed.getSocialFeedItem().getTotalComments()));
        assertEquals("Harika bölüm!", feed.getSocialFeedItem().getComment().getComment());
    }

    @Test
    public void writingACommentAsksAGuestToSignIn() throws Exception {
        app.startMain();
        // Nobody has signed in, and the activity is opened straight on a wall item with the
        // writeComment type.
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("from", "wall").putExtra("id", "w1").putExtra("type", "writeComment")).setup().get();
        comments.editComment.setText("Merhaba");
        ((LinearLayout) comments.editComment.getParent()).getChildAt(2).performClick();
        // No wait comes first: a guest gets the AlertDialog at once, on the click itself.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void aFailedGoogleBannerLeavesTheHomeList() throws Exception {
        app.startMain();
        ListViewFragment home = (ListViewFragment) MainActivity.pages.get(0);
        app.waitFor(() -> MainActivity.adBanner != null && home.playlist.objects.contains(MainActivity.adBanner));
        int banner = home.playlist.objects.indexOf(MainActivity.adBanner);
        // Scrolling binds the banner's row; the wait allows 60 s for the ad to fail and for the
        // item to leave the list.
        home.recyclerView.scrollToPosition(banner);
        app.waitFor(() -> !home.playlist.objects.contains(MainActivity.adBanner), 60);
    }

    @Test
    public void theHomeInterstitialIsRequestedOnce() throws Exception {
        // The loader keeps the ad and the isLoadInitiated flag in static fields, so both are reset
        // by hand (the flag through reflection) before the activity starts.
        AdGoogleInterstitialLoader.setmInterstitialAd(null);
        java.lang.reflect.Field loading = AdGoogleInterstitialLoader.class.getDeclaredField("isLoadInitiated");
        loading.setAccessible(true);
        loading.set(null, false);
        MainActivity activity = app.startMain();
        app.waitFor(() -> AdGoogleInterstitialLoader.getmInterstitialAd() != null);
        InterstitialAd requested = AdGoogleInterstitialLoader.getmInterstitialAd();
        assertEquals("ca-app-pub-3940256099942544/1033173712", requested.getAdUnitId());
        Interstitial another = new Interstitial();
        another.code = "ca-app-pub-3940256099942544/0000000000";
        // While the first ad is held, a request for another code keeps that same instance.
        AdGoogleInterstitialLoader.requestAndLoad(activity, another);
        assertSame(requested, AdGoogleInterstitialLoader.getmInterstitialAd());
        // once that ad fails to load, the next one is requested
        requested.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        // After the failure callback, the same call replaces the held ad with one for
        // another.code.
        AdGoogleInterstitialLoader.requestAndLoad(activity, another);
        assertEquals(another.code, AdGoogleInterstitialLoader.getmInterstitialAd().getAdUnitId());
    }

    @Test
    public void aTouchedWebViewAdOpensTheAdBrowser() throws Exception {
        MainActivity activity = app.startMain();
        WebView webView = new AdWebViewLoader().loadWebView(activity, new WebView(activity), app.server.getBase() + "/media/ad.html", "#EEEEEE");
        assertEquals(app.server.getBase() + "/media/ad.html", shadowOf(webView).getLastLoadedUrl());
        // Before any touch, navigation is left to the WebView itself and no activity is started.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/redirect"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A single ACTION_DOWN at (1, 1) counts as a user touch on the ad.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // After a touch, navigation is taken over and sent to AdBrowserActivity, with the target
        // in the url extra.
        assertTrue("the ad stays in its view", shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/landing"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1/landing", browser.getStringExtra("url"));
    }
}
