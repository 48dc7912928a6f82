/*
 * Walks through the pages MainActivity builds, each driven against AppRule's channel server, whose
 * data changes when the app posts a like or a vote. Pages are read from the static
 * MainActivity.pages: 0 is the home list, 1 a playlist, 2 the social feed, 3 the blog and 4 the
 * poll. Tests page lists to their end and click rows through AppRule.click. They wait on video
 * counts, adapter sizes, local storage keys or the server's data. Two tests end with
 * closeOnceAnswered, so the activity is destroyed while server answers are still waiting to run.
 */
package com.belroto.partneratarikafa.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.AppRule;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.activities.ContactAboutActivity;
import com.belroto.partneratarikafa.activities.MainActivity;
import com.belroto.partneratarikafa.models.LiveDetails;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * The fragment at that page must already have its view, or getView returns null.
     */
    private static RecyclerView list(int page) {
        return (RecyclerView) MainActivity.pages.get(page).getView().findViewById(R.id.recyclerView);
    }

    /**
     * Only videos are counted, because ads, banners and survey items share the same list.
     */
    private static int countVideos(Item.Playlist playlist) {
        int videos = 0;
        for (Object item : playlist.objects) if (item instanceof Item.Video) videos++;
        return videos;
    }

    @Test
    public void homeListLoadsMoreAndPlaysAClickedVideo() throws Exception {
        app.startMain();
        final ListViewFragment home = (ListViewFragment) MainActivity.pages.get(0);
        // The first page holds ten videos; the end-of-view call adds four more.
        app.waitFor(() -> countVideos(home.playlist) == 10);
        home.onAtTheEndOfView();
        app.waitFor(() -> countVideos(home.playlist) == 14);
        // A new Video with only an id is enough for indexOf to find the item.
        int position = home.playlist.objects.indexOf(video("v2"));
        app.click(home.recyclerView, position, R.id.mainLayout);
        app.waitFor(() -> MainActivity.currentVideo != null && MainActivity.currentVideo.videoObjectsString.containsKey("stream"));
        assertEquals("v2", MainActivity.currentVideo.videoObjectsString.get("id"));
        // currentIndex points at the clicked video within the playlist the player took.
        assertTrue(MainActivity.currentPlaylist.objects.get(MainActivity.currentIndex).equals(video("v2")));

        // The home list must hold a SurveyBanner, or this loop runs past the end.
        int survey = 0;
        while (!(home.playlist.objects.get(survey) instanceof Item.SurveyBanner)) survey++;
        app.click(home.recyclerView, survey, R.id.mainLayout);
        // Clicking the survey banner moves the pager to the poll page.
        assertEquals(MainActivity.surveyPositionMain, MainActivity.viewPager.getCurrentItem());
    }

    @Test
    public void homeThumbnailsLoadFromTheChannel() throws Exception {
        app.startMain();
        final ListViewFragment home = (ListViewFragment) MainActivity.pages.get(0);
        // the list is built again once the ads are in, so the row is looked up each time
        app.waitFor(() -> {
            int position = home.playlist.objects.indexOf(video("v1"));
            home.recyclerView.scrollToPosition(position);
            return ((ImageView) home.recyclerView.findViewHolderForAdapterPosition(position).itemView
                    .findViewById(R.id.imgThumbnail)).getDrawable() != null;
        });
    }

    @Test
    public void playlistPagesToItsEndAndRefreshes() throws Exception {
        app.startMain();
        final ListViewFragment playlist = (ListViewFragment) MainActivity.pages.get(1);
        // the end of the list is reached only once the list is shown
        app.waitFor(() -> countVideos(playlist.playlist) == 5 && playlist.adapter != null);
        // The second page adds two videos and sets next to the text null.
        playlist.onAtTheEndOfView();
        app.waitFor(() -> countVideos(playlist.playlist) == 7);
        assertEquals("null", playlist.playlist.playlistObjects.get("next"));
        // With next at null, another end-of-view call loads nothing, so after a looper pass the
        // count is still 7.
        playlist.onAtTheEndOfView();
        app.waitFor(() -> true);
        assertEquals(7, countVideos(playlist.playlist));
        // The reload goes back to the first page of five videos.
        playlist.reload();
        app.waitFor(() -> countVideos(playlist.playlist) == 5);

        // the app closes just as the ads of a refreshed playlist are answered
        app.server.adsMillis = 500;
        // The 500 ms delay keeps the /ads call running long enough to be seen in the dispatcher.
        playlist.reload();
        app.waitFor(() -> app.application.getClient().dispatcher().runningCalls().stream()
                .anyMatch(call -> call.request().url().encodedPath().equals("/ads")));
        closeOnceAnswered();
    }

    /** Lets the running calls answer without running what they post, then closes the app. */
    private void closeOnceAnswered() throws Exception {
        while (app.application.getClient().dispatcher().runningCallsCount() > 0) Thread.sleep(20);
        // The looper is not run while the calls finish, so what they post runs only in the pass
        // after the activity is destroyed.
        app.main.pause().stop().destroy();
        app.waitFor(() -> true);
    }

    @Test
    public void aPlaylistShowsTheLiveBannerWhenTheAreaTurnsToAll() throws Exception {
        app.startMain();
        final ListViewFragment playlist = (ListViewFragment) MainActivity.pages.get(1);
        // the channel's own live answer must not land after the details set here
        app.waitFor(() -> countVideos(playlist.playlist) == 5 && app.application.getClient().dispatcher().runningCallsCount() == 0);
        // The area starts as none, so no live banner is placed yet.
        JSONObject live = new JSONObject("{\"status\":\"active\",\"viewers\":\"12500\",\"banner\":{\"area\":\"none\",\"text\":\"Canlı!\",\"color\":\"#D32F2F\"}}");
        app.application.setLiveDetails(new LiveDetails(live));
        app.waitFor(() -> "none".equals(playlist.bannerArea) && "active".equals(playlist.liveStatus));
        // The same JSON is changed to the all area and set again, which must put a LiveBanner
        // first within 5 s.
        live.getJSONObject("banner").put("area", "all");
        app.application.setLiveDetails(new LiveDetails(live));
        app.waitFor(() -> playlist.playlist.objects.get(0) instanceof Item.LiveBanner, 5);
        assertEquals("Canlı!", ((Item.LiveBanner) playlist.playlist.objects.get(0)).message);
        app.waitFor(() -> playlist.recyclerView.findViewHolderForAdapterPosition(0).getItemViewType() == 2);

        // the polling ends with the screen
        app.main.pause().stop().destroy();
        // Timer.schedule throws IllegalStateException once the timer has been cancelled, so a
        // schedule that succeeds means the polling outlived the screen.
        try {
            playlist.internalTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the live polling goes on");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void feedFiltersPagesAndLikesOnlyForASignedInUser() throws Exception {
        app.startMain();
        final SocialFeedFragment feed = (SocialFeedFragment) MainActivity.pages.get(2);
        final RecyclerView list = list(2);
        // The first feed page has fifteen rows; scrolling to the last one loads a sixteenth.
        app.waitFor(() -> list.getAdapter().getItemCount() == 15);
        list.scrollToPosition(14);
        app.waitFor(() -> list.getAdapter().getItemCount() == 16);

        // A guest's like opens the sign-in dialog and stores nothing.
        app.click(list, 0, R.id.likeLayout);
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals("", app.localStorage.getString("f1_like", ""));
        app.signIn();
        app.click(list, 0, R.id.likeLayout);
        // After sign-in, the like reaches the server, which raises f1's likes to 11, and it is
        // stored under f1_like.
        app.waitFor(() -> app.server.getData().getJSONArray("feed").getJSONObject(0).getString("likes").equals("11"));
        assertEquals("liked", app.localStorage.getString("f1_like", ""));

        // The tabs belong to the activity's layout and are shown while the feed page is current.
        MainActivity.viewPager.setCurrentItem(2);
        LinearLayout tabs = (LinearLayout) feed.getActivity().findViewById(R.id.socialTabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(3, tabs.getChildCount());
        assertEquals("twitter", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        app.waitFor(() -> list.getAdapter().getItemCount() > 0 && feed.getView().findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int type = list.getAdapter().getItemViewType(i);
            // With the twitter tab chosen, only view types 2, 7 and 8 may appear.
            assertTrue("twitter rows and banners only", type == 2 || type == 7 || type == 8);
        }

        // after that short last page, another tab and a refresh each page to the end again
        tabs.getChildAt(0).performClick();
        app.waitFor(() -> list.getAdapter().getItemCount() == 15);
        list.scrollToPosition(13);
        app.waitFor(() -> list.getAdapter().getItemCount() == 16);
        // reload(true) starts paging again from the first page.
        feed.reload(true);
        app.waitFor(() -> list.getAdapter().getItemCount() == 15);
        list.scrollToPosition(13);
        app.waitFor(() -> list.getAdapter().getItemCount() == 16);
    }

    @Test
    public void blogShowsItsPosts() throws Exception {
        app.startMain();
        final RecyclerView list = list(3);
        // Row 0 must be bound before its title can be read.
        app.waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(0) != null);
        TextView title = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtViewBlogTitle);
        assertEquals("Blog 1", title.getText().toString());
    }

    @Test
    public void aVoteShowsTheResultsAndTheChosenImage() throws Exception {
        app.startMain();
        final RecyclerView list = (RecyclerView) MainActivity.pages.get(4).getView().findViewById(R.id.recyclerViewSurvey);
        app.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
        // A vote on row 0 stores the chosen option under survey_voted_7 and its image URL under
        // survey_voted_image_7.
        app.click(list, 0, R.id.mainLayout);
        app.waitFor(() -> app.localStorage.getString("survey_voted_image_7", "").endsWith("/media/aksiyon.jpg"));
        assertEquals("o1", app.localStorage.getString("survey_voted_7", ""));
        // The total of 26 is stored after the server answers, and option 0 then holds 13 votes on
        // the server.
        app.waitFor(() -> "26".equals(app.localStorage.getString("settings.poll.votes", "")));
        assertEquals(13, app.server.getData().getJSONObject("poll").getJSONArray("options").getJSONObject(0).getInt("votes"));
        // Moving to the poll page and back lets the home list be rebuilt, and after the vote it
        // has no survey banner.
        MainActivity.viewPager.setCurrentItem(4);
        MainActivity.viewPager.setCurrentItem(0);
        app.waitFor(() -> true);
        for (Object item : ((ListViewFragment) MainActivity.pages.get(0)).playlist.objects) assertFalse(item instanceof Item.SurveyBanner);

        // the poll's ads (an interstitial among them) are answered just as the app closes
        ((SurveyFragment) MainActivity.pages.get(4)).refreshSurvey();
        closeOnceAnswered();
    }

    @Test
    public void aboutAndContactShowTheChannelTexts() throws Exception {
        MainActivity main = app.startMain();
        // Menu item 2 records an intent, and ContactAboutActivity is built from it.
        shadowOf(main).clickMenuItem(2);
        ContactAboutActivity about = Robolectric.buildActivity(ContactAboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        ViewPager pager = (ViewPager) about.findViewById(R.id.view_pager);
        assertEquals("İletişim", pager.getAdapter().getPageTitle(1));
        // The pager's first child exists only after the looper has run.
        app.waitFor(() -> pager.getChildCount() > 0);
        assertEquals("Atari Kafa: oyun, teknoloji ve eğlence kanalı.", ((TextView) pager.getChildAt(0)).getText().toString());
    }

    /** A video to look up in a list: videos are equal by id. */
    private static Item.Video video(String id) {
        Item.Video video = new Item.Video();
        video.videoObjectsString.put("id", id);
        return video;
    }
}
