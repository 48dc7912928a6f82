/*
 * Binds the app's list adapters to a RecyclerView inside a plain Activity, with no network and no
 * MainActivity, and checks each row as it appears on screen. The helpers show, row and change run
 * the main looper after each step, so layout and binding have finished before a row is read. The
 * tests cover the ad rows of the video list, a poll row that is rebound to a chosen option, and
 * feed rows that are rebound, where the view tree's global layout listeners are counted through
 * reflection.
 */
package com.belroto.partneratarikafa.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.belroto.core.adlib.model.Banner300x250;
import com.belroto.core.adlib.model.Banner320x50;
import com.belroto.core.adlib.model.SponsorBanner;
import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.PartnerApplication;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.models.SocialFeedItem;
import com.belroto.partneratarikafa.models.SurveyItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/** The list rows as the screens bind them, and as they bind again when a row is reused. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private PartnerApplication application;
    private Activity activity;

    @Before
    public void setUp() {
        application = (PartnerApplication) RuntimeEnvironment.getApplication();
        // A bare Activity is enough as the adapters' context, and setup().visible() attaches its
        // window so rows get real sizes.
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
    }

    /** Shows the adapter on the screen; with no change animation, a changed row is bound again in its own holder. */
    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Scrolling first gives the position a bound holder; findViewHolderForAdapterPosition returns
     * null for rows that are not laid out.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The adapter shares this list, so the item is replaced in place and only that position is
     * bound again.
     */
    private static void change(RecyclerView list, ArrayList<Object> objects, int position, Object item) {
        objects.set(position, item);
        list.getAdapter().notifyItemChanged(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoListRowsShowTheAdServersBanners() {
        SponsorBanner sponsor = new SponsorBanner();
        sponsor.banner = "http://127.0.0.1/media/sponsor.png";
        sponsor.redirection = "http://127.0.0.1/sponsor";
        Banner300x250 large = new Banner300x250();
        large.url = "http://127.0.0.1/ad300x250";
        Banner320x50 small = new Banner320x50();
        small.url = "http://127.0.0.1/ad320x50";
        // This AdBanner names the SponsorBanner type but carries no banner data.
        Item.AdBanner untracked = new Item.AdBanner();
        untracked.type = "SponsorBanner";
        ArrayList<Object> objects = new ArrayList<>(Arrays.asList(sponsor, large, small, untracked));
        ListFragmentVideoListAdapter adapter = new ListFragmentVideoListAdapter(objects, activity, application.getLocalStorage(), application.getUtils());
        // A one-element array lets the anonymous listener record the URL it is given.
        final String[] opened = new String[1];
        adapter.setListener(new ListFragmentVideoListAdapter.Listener() {
            @Override public void onAtTheEndOfView() {}
            @Override public void onItemClicked(String type, int position) {}
            @Override public void onBannerClick(String url, String clickUrl) { opened[0] = url; }
            @Override public void onAdFailed(int type) {}
        });
        RecyclerView list = show(adapter);

        // A click on the sponsor row passes the redirection URL, not the image URL.
        row(list, 0).findViewById(R.id.imgBanner).performClick();
        assertEquals("http://127.0.0.1/sponsor", opened[0]);
        // The 300x250 and 320x50 rows each load their url into the row's WebView.
        assertEquals("http://127.0.0.1/ad300x250", shadowOf((WebView) row(list, 1).findViewById(R.id.webViewBanner)).getLastLoadedUrl());
        assertEquals("http://127.0.0.1/ad320x50", shadowOf((WebView) row(list, 2).findViewById(R.id.webViewBanner)).getLastLoadedUrl());
        // The row stays at position 3, but with zero height.
        assertEquals(0, row(list, 3).getHeight());
    }

    @Test
    public void aPollRowReusedForTheChosenOptionTakesNoVote() throws Exception {
        ArrayList<Object> objects = new ArrayList<>();
        objects.add(new SurveyItem(new JSONObject("{\"id\":\"o1\",\"label\":\"Aksiyon\"}")));
        SurveyAdapter adapter = new SurveyAdapter(activity, R.layout.layout_item_survey_list, objects, application.getUtils(), application.getLocalStorage());
        final ArrayList<String> votes = new ArrayList<>();
        adapter.setListener(new SurveyAdapter.Listener() {
            @Override public void onClickedSurvey(String itemId, int position) { votes.add(itemId); }
            @Override public void onAdFailed(int id) {}
        });
        RecyclerView list = show(adapter);
        // The first click votes for o1, an option with no status.
        row(list, 0).findViewById(R.id.mainLayout).performClick();
        // The same holder is then bound to o2, whose status is true.
        change(list, objects, 0, new SurveyItem(new JSONObject("{\"id\":\"o2\",\"label\":\"Strateji\",\"status\":true}")));
        row(list, 0).findViewById(R.id.mainLayout).performClick();
        // Only the first vote is recorded; the click on the rebound row sends none.
        assertEquals(Arrays.asList("o1"), votes);
    }

    /** How many global layout listeners the screen holds. */
    private static int layoutListeners(View view) throws Exception {
        // mOnGlobalLayoutListeners is a private field of the platform ViewTreeObserver; a null
        // value counts as zero, and size is called reflectively on whatever type the field holds.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(view.getViewTreeObserver());
        if (listeners == null) return 0;
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (Integer) size.invoke(listeners);
    }

    @Test
    public void feedRowsShowEachPostTheyAreBoundTo() throws Exception {
        application.getLocalStorage().save("settings.wall.comment", "true");
        String comment = ",\"comment\":{\"userName\":\"Hayran\",\"comment\":\"Harika\"}";
        ArrayList<Object> objects = new ArrayList<>();
        // Post f1 has the text null in its name, content and image, plus a comment.
        objects.add(new SocialFeedItem(new JSONObject("{\"id\":\"f1\",\"platform\":\"twitter\",\"name\":\"null\",\"content\":\"null\",\"image\":\"null\"" + comment + "}")));
        objects.add(new SocialFeedItem(new JSONObject("{\"id\":\"f2\",\"platform\":\"youtube\",\"name\":\"Atari Kafa\",\"content\":\"Yeni\"}")));
        RecyclerView list = show(new SocialFeedAdapter("all", activity, objects, "#EF5E24", application.getLocalStorage(), application.getUtils()));
        // In the all feed, the youtube post f2 is bound with zero height.
        assertEquals(0, row(list, 1).getHeight());

        // The listener count before rebinding is the baseline.
        int listeners = layoutListeners(list);
        SocialFeedItem named = new SocialFeedItem(new JSONObject("{\"id\":\"f3\",\"platform\":\"twitter\",\"name\":\"Atari Kafa\",\"content\":\"Gönderi 3\",\"image\":\"null\"" + comment + "}"));
        // Row 0 is bound to the same post twice, and the listener count must still equal the
        // baseline afterwards.
        change(list, objects, 0, named);
        change(list, objects, 0, named);
        assertEquals(listeners, layoutListeners(list));
        // Row 0 first held f1, whose name and content were the text null; after rebinding to f3,
        // the title and the message are visible again.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.txtViewTitle).getVisibility());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.txtViewMessage).getVisibility());
    }
}
