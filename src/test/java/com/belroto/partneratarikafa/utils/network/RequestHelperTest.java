/*
 * Calls RequestHelper directly against a ChannelServer started on each test, with the api.url
 * setting pointing at it. Every listener callback is pushed as an Object[] into a blocking queue,
 * and next() takes the callbacks in arrival order. The tests check paging of the widget list, user
 * playlist, social feed and wall, the like toggles, the poll vote, settings and live details, plus
 * Utils.formatNumber and VideoListAdapter row handling.
 */
package com.belroto.partneratarikafa.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.PartnerApplication;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.adapters.VideoListAdapter;
import com.belroto.partneratarikafa.models.LiveDetails;
import com.belroto.partneratarikafa.models.SocialFeedItem;
import com.belroto.partneratarikafa.models.SurveyItem;
import com.belroto.partneratarikafa.models.Wall;
import com.belroto.partneratarikafa.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ChannelServer;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {
    private ChannelServer server;
    private LocalStorage localStorage;
    private RequestHelper requestHelper;
    private Activity activity;
    /**
     * One array per callback; element 0 is the payload or a marker string ("settings", "voted",
     * "login", "failed"), and element 1 holds a second value where the callback has one.
     */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = new ChannelServer("stubs/standin/channel.json", 0).start();
        PartnerApplication application = (PartnerApplication) RuntimeEnvironment.getApplication();
        localStorage = application.getLocalStorage();
        // Points the api.url setting at the freshly started local server before the helper is
        // built.
        localStorage.save("api.url", server.getBase() + "/api");
        // A visible activity, also used as the context for adapter views in the last test.
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        requestHelper = new RequestHelper(activity, application.getClient(), application.getUtils(), localStorage);
        requestHelper.setListener(new RequestHelperListener() {
            @Override public void onSettingsFetched() { answers.add(new Object[]{"settings"}); }
            @Override public void onLiveEventsFetched(LiveDetails liveDetails) { answers.add(new Object[]{liveDetails}); }
            @Override public void onWidgetPlaylistFetched(Item.Playlist playlist) { answers.add(new Object[]{playlist}); }
            @Override public void onUserPlaylistFetched(Item.Playlist playlist, String initial) { answers.add(new Object[]{playlist, initial}); }
            @Override public void onSocialFeedFetched(ArrayList<Object> list) { answers.add(new Object[]{list}); }
            @Override public void onSurveyRefresh(ArrayList<Object> list) { answers.add(new Object[]{list}); }
            @Override public void onSurveyVoted() { answers.add(new Object[]{"voted"}); }
            @Override public void onWallFetched(ArrayList<Object> list, String timestamp) { answers.add(new Object[]{list, timestamp}); }
            @Override public void onWallItemSaved(String id) { answers.add(new Object[]{id}); }
            // sentAt is dropped; tests check only the status.
            @Override public void onVideoStatusChanged(String status, String sentAt) { answers.add(new Object[]{status}); }
            @Override public void onLoginCompleted() { answers.add(new Object[]{"login"}); }
            @Override public void onRequestFailed(String path) { answers.add(new Object[]{"failed", path}); }
        });
    }

    @After
    public void tearDown() {
        // Each test gets its own server, started in setUp and stopped here.
        server.stop();
    }

    private Object[] next() throws InterruptedException {
        // Times out after 10 seconds and fails instead of hanging; because answers come in order,
        // a test must take every callback it triggers, even ones it ignores.
        Object[] answer = answers.poll(10, TimeUnit.SECONDS);
        if (answer == null) throw new AssertionError("no answer");
        return answer;
    }

    private void waitFor(String key, String value) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 s), then asserts once more, so a slow write
        // fails with the expected and actual values.
        for (int i = 0; i < 100 && !localStorage.getString(key, "").equals(value); i++) Thread.sleep(50);
        assertEquals(value, localStorage.getString(key, ""));
    }

    private void signIn() throws InterruptedException {
        // Leaves the user's access token and id in storage, which
        // aWallPostAppearsFirstAndAVideoGoesActive reads back.
        requestHelper.login("twitter", "1001", "Hayran", "twitter-token");
        assertEquals("login", next()[0]);
    }

    @Test
    public void widgetListComesInPagesOfVideos() throws Exception {
        // 14 videos in pages of 10: page 1 has 10, page 2 has 4 and page 3 is empty.
        requestHelper.fetchWidgetListData("home", 1);
        Item.Playlist first = (Item.Playlist) next()[0];
        assertEquals(10, first.objects.size());
        assertEquals("Atari Kafa bölüm 1", ((Item.Video) first.objects.get(0)).videoObjectsString.get("title"));
        requestHelper.fetchWidgetListData("home", 2);
        assertEquals(4, ((Item.Playlist) next()[0]).objects.size());
        requestHelper.fetchWidgetListData("home", 3);
        assertTrue(((Item.Playlist) next()[0]).objects.isEmpty());
    }

    @Test
    public void userPlaylistPagesToTheEnd() throws Exception {
        requestHelper.fetchUserListData("p1");
        Object[] answer = next();
        Item.Playlist first = (Item.Playlist) answer[0];
        // Element 1 echoes the playlist id or next link that was requested.
        assertEquals("p1", answer[1]);
        assertEquals(5, first.objects.size());
        String next = first.playlistObjects.get("next");
        requestHelper.fetchUserListData(next);
        answer = next();
        assertEquals(next, answer[1]);
        assertEquals(2, ((Item.Playlist) answer[0]).objects.size());
        // The last page's next link is the string "null", not a Java null.
        assertEquals("null", ((Item.Playlist) answer[0]).playlistObjects.get("next"));
    }

    @Test
    public void likeTogglesOnTheServerAndInStorage() throws Exception {
        signIn();
        requestHelper.like("feed", "like", "1", "f1");
        // The like call reports through storage rather than the listener, so the test polls the
        // f1_like key instead of calling next().
        waitFor("f1_like", "liked");
        requestHelper.fetchChannelSocialFeed(1, "", true);
        SocialFeedItem post = (SocialFeedItem) ((ArrayList<?>) next()[0]).get(0);
        // Likes go from 10 to 11 after the like, and back to 10 after the unlike.
        assertEquals("11", post.getLikes());
        requestHelper.like("feed", "unlike", "1", "f1");
        waitFor("f1_like", "");
        requestHelper.fetchChannelSocialFeed(1, "", true);
        assertEquals("10", ((SocialFeedItem) ((ArrayList<?>) next()[0]).get(0)).getLikes());
    }

    @Test
    public void likeWithoutSignInFails() throws Exception {
        requestHelper.like("wall", "like", "w1", null);
        // Without sign-in the request fails through onRequestFailed, and nothing is stored.
        assertEquals("failed", next()[0]);
        assertEquals("", localStorage.getString("w1_like", ""));
    }

    @Test
    public void feedFiltersAndPages() throws Exception {
        requestHelper.fetchChannelSocialFeed(1, "", true);
        // 14 feed items in pages of 13: 13 on page 1, then 1.
        assertEquals(13, ((ArrayList<?>) next()[0]).size());
        requestHelper.fetchChannelSocialFeed(2, "", true);
        assertEquals(1, ((ArrayList<?>) next()[0]).size());
        requestHelper.fetchChannelSocialFeed(1, "twitter", true);
        for (Object item : (ArrayList<?>) next()[0]) assertEquals("twitter", ((SocialFeedItem) item).getPlatform());
        requestHelper.fetchChannelBlog("1", true);
        ArrayList<?> blog = (ArrayList<?>) next()[0];
        assertEquals(3, blog.size());
        assertEquals("Blog 1", ((SocialFeedItem) blog.get(0)).getBlogTitle());
        assertEquals("null", ((SocialFeedItem) blog.get(0)).getComment() == null ? "null" : "comment");
    }

    @Test
    public void voteCountsAndStoresTheChosenImage() throws Exception {
        requestHelper.fetchChannelPoll();
        ArrayList<?> options = (ArrayList<?>) next()[0];
        assertEquals(3, options.size());
        // Fetching the poll also saves its id and vote total to storage; a vote raises the total
        // from 25 to 26.
        assertEquals(48, ((SurveyItem) options.get(0)).getPercentage());
        assertEquals("7", localStorage.getString("settings.poll.id", ""));
        assertEquals("25", localStorage.getString("settings.poll.votes", ""));
        requestHelper.saveSurveyVote("7", "o1");
        assertEquals("voted", next()[0]);
        // The chosen option's image URL is kept under a key that ends in the poll id.
        assertTrue(localStorage.getString("survey_voted_image_7", "").endsWith("/media/aksiyon.jpg"));
        requestHelper.fetchChannelPoll();
        next();
        assertEquals("26", localStorage.getString("settings.poll.votes", ""));
    }

    @Test
    public void aWallPostAppearsFirstAndAVideoGoesActive() throws Exception {
        signIn();
        requestHelper.saveWallItem(null, null, "Selam #atarikafa", localStorage.getString("belroto_user_accessToken", ""),
                localStorage.getString("belroto_user_id", ""), "1");
        // Discards the onWallItemSaved answer so the next call reads the wall page.
        next();
        requestHelper.fetchChannelWall("", true);
        Object[] page = next();
        Wall.Normal newest = (Wall.Normal) ((ArrayList<?>) page[0]).get(0);
        assertEquals("Selam #atarikafa", newest.text);
        // 14 posts plus the new one gives 15: 13 on the first page, and the remaining 2 after the
        // page's timestamp.
        assertEquals(13, ((ArrayList<?>) page[0]).size());
        // The timestamp returned with a page is the cursor for the next page.
        requestHelper.fetchChannelWall((String) page[1], true);
        assertEquals(2, ((ArrayList<?>) next()[0]).size());

        requestHelper.saveWallItem(server.getBase() + "/media/clip.mp4", null, "Video", localStorage.getString("belroto_user_accessToken", ""),
                localStorage.getString("belroto_user_id", ""), "1");
        // onWallItemSaved hands back the new post's id, which the status checks use.
        String id = (String) next()[0];
        requestHelper.fetchChannelWallVideoStatus(id);
        assertEquals("inprogress", next()[0]);
        // Waits a little over two seconds; the test relies on the server reporting the video as
        // active by then.
        Thread.sleep(2100);
        requestHelper.fetchChannelWallVideoStatus(id);
        assertEquals("active", next()[0]);
    }

    @Test
    public void settingsAndLiveDetailsAreKept() throws Exception {
        requestHelper.fetchChannelSettings();
        assertEquals("settings", next()[0]);
        assertEquals("#atarikafa", localStorage.getString("settings.wall.hashtag", ""));
        PartnerApplication application = (PartnerApplication) RuntimeEnvironment.getApplication();
        // The settings fetch also fills the application's menu details, here 6 menu entries.
        assertEquals(6, application.getMenuDetailsObject().get("menu").size());
        server.setLive("active", "all");
        requestHelper.fetchLiveDetails(false);
        LiveDetails live = (LiveDetails) next()[0];
        assertEquals("active", live.getStatus());
        assertEquals("all", live.getBannerValues().get("area"));
        // The application keeps the live details it fetched.
        assertEquals(live, application.getLiveDetails());
    }

    @Test
    public void formatNumberGroupsThousandsWithDots() {
        // Dots separate each group of three digits counted from the right; text that is not a
        // number comes back unchanged.
        assertEquals("1.234.567", Utils.formatNumber("1234567"));
        assertEquals("999", Utils.formatNumber("999"));
        assertEquals("n/a", Utils.formatNumber("n/a"));
    }

    @Test
    public void videoListAdapterShowsVideosAndDropsOtherEntries() {
        Item.Video video = new Item.Video();
        video.videoObjectsString.put("title", "Bölüm 1");
        video.videoObjectsString.put("duration", "03:10");
        ArrayList<Object> objects = new ArrayList<>(Arrays.asList(video, new Item.LiveBanner()));
        VideoListAdapter adapter = new VideoListAdapter(activity, objects, false, null);
        FrameLayout parent = new FrameLayout(activity);
        View row = adapter.getView(0, null, parent);
        assertEquals("Bölüm 1", ((TextView) row.findViewById(R.id.txtVideoTitle)).getText().toString());
        // Asking for the banner's row makes the adapter drop that entry, so afterwards it counts
        // only the video, and no null is left in the list.
        adapter.getView(1, new View(activity), parent);
        assertEquals(1, adapter.getCount());
        assertFalse(objects.contains(null));

        // on the screen: a banner with no row to reuse, then one that reuses a video's row
        Item.Video second = new Item.Video();
        second.videoObjectsString.put("title", "Bölüm 2");
        ArrayList<Object> entries = new ArrayList<>(Arrays.asList(video, new Item.LiveBanner(), second));
        VideoListAdapter listAdapter = new VideoListAdapter(activity, entries, false, null);
        ListView list = new ListView(activity);
        list.setAdapter(listAdapter);
        activity.setContentView(list);
        // Runs pending main-looper work so the ListView lays out its rows.
        shadowOf(Looper.getMainLooper()).idle();
        entries.add(1, new Item.LiveBanner());
        listAdapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // Both banners are removed from the shared list, leaving the two videos as the only rows.
        assertEquals(2, entries.size());
        assertEquals(2, list.getChildCount());
        assertEquals("Bölüm 2", ((TextView) list.getChildAt(1).findViewById(R.id.txtVideoTitle)).getText().toString());
    }
}
