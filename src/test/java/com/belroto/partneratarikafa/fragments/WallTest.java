/*
 * Drives the wall fragment inside MainActivity under Robolectric and checks it against the server
 * data held by AppRule. The tests cover paging, like and hate toggles, posting text, photos and
 * videos, deleting, the guest prompt and video posting across refreshes and a closed wall. Helpers
 * read the fragment's private list of rows by reflection and poll with app.waitFor until
 * asynchronous loads arrive, then compare that list or the server's "wall" JSON array.
 * MainActivity's static video flags are set by some tests and reset after every test.
 */
package com.belroto.partneratarikafa.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belroto.partneratarikafa.AppRule;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.activities.MainActivity;
import com.belroto.partneratarikafa.models.Wall;
import com.belroto.partneratarikafa.utils.wall.WallUserInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WallTest {
    @Rule
    public AppRule app = new AppRule();

    private WallFragment wall;
    private RecyclerView list;
    /**
     * Set by showWall to the fragment's own list object, not a copy, so every later read sees the
     * fragment's current rows.
     */
    private ArrayList<Object> objects;

    @SuppressWarnings("unchecked")
    private void openWall() throws Exception {
        app.startMain();
        showWall();
    }

    @SuppressWarnings("unchecked")
    private void showWall() throws Exception {
        // Assumes the wall is page 5 of MainActivity.pages, which exists only after app.startMain.
        wall = (WallFragment) MainActivity.pages.get(5);
        list = (RecyclerView) wall.getView().findViewById(R.id.recyclerView);
        // Reads the private field named "objects"; if that field is renamed, this throws
        // NoSuchFieldException.
        java.lang.reflect.Field field = WallFragment.class.getDeclaredField("objects");
        field.setAccessible(true);
        objects = (ArrayList<Object>) field.get(wall);
        MainActivity.viewPager.setCurrentItem(5);
        // The first page holds 13 posts, so this waits for the first load to finish.
        app.waitFor(() -> posts().size() >= 13);
    }

    private ArrayList<Wall.Normal> posts() {
        ArrayList<Wall.Normal> posts = new ArrayList<>();
        // Loops over a copy so the fragment can change its list on another thread while this loop
        // runs without a ConcurrentModificationException.
        for (Object item : new ArrayList<>(objects)) if (item instanceof Wall.Normal) posts.add((Wall.Normal) item);
        return posts;
    }

    /**
     * Gives the index in the whole row list, header included, so it can be passed to app.click as
     * an adapter position: 0 is the header and the newest post is 1; gives -1 when no post has
     * that text.
     */
    private int positionOf(String text) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) instanceof Wall.Normal && ((Wall.Normal) objects.get(i)).text.equals(text)) return i;
        }
        return -1;
    }

    /** The posts that this test added to the channel's wall, which starts with 14. */
    private ArrayList<JSONObject> newPosts() throws Exception {
        ArrayList<JSONObject> posts = new ArrayList<>();
        JSONArray wall = app.server.getData().getJSONArray("wall");
        // Example: after one new post the array has length 15, so this returns only the entry at
        // index 14.
        for (int i = 14; i < wall.length(); i++) posts.add(wall.getJSONObject(i));
        return posts;
    }

    @After
    public void noVideoLeftPending() {
        // These flags are static, so without this reset a pending video from one test would carry
        // into the next.
        MainActivity.isVideoAdded = false;
        MainActivity.isVideoUploadingBackground = false;
    }

    private File file(String name) throws Exception {
        File file = new File(app.application.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes 2048 zero bytes and overwrites any earlier file of the same name in the cache
            // directory.
            out.write(new byte[2048]);
        }
        return file;
    }

    private void confirm(String text) throws Exception {
        // Waits until the latest dialog is a showing AlertDialog, because dialogs open after
        // asynchronous work.
        app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text leaves the dialog as it is, which suits the delete confirmation; otherwise
        // the text goes into the first child of the dialog's custom frame.
        if (text != null) ((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theWallShowsItsHeaderAndPostsPageByPage() throws Exception {
        openWall();
        assertTrue(objects.get(0) instanceof Wall.Header);
        assertEquals("#atarikafa", ((Wall.Header) objects.get(0)).hashtag);
        assertEquals("Merhaba 14 #atarikafa", posts().get(0).text);
        assertTrue(posts().get(0).sponsored);
        // Adapter position 1 is the first post's row, and it must be laid out before its date view
        // can be read.
        app.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        TextView date = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txtViewDate);
        assertEquals("Dec 6, 2025", date.getText().toString());
        // Waits for the ad web view to load the view-tracking URL for the first post, w14.
        app.waitFor(() -> (app.server.getBase() + "/track/view?post=w14").equals(shadowOf(MainActivity.adWebView).getLastLoadedUrl()));
        // Loads the next page, which brings the count from 13 to 14, ending with the oldest post.
        wall.onAtTheEndOfView();
        app.waitFor(() -> posts().size() == 14);
        assertEquals("Merhaba 1 #atarikafa", posts().get(13).text);
    }

    @Test
    public void likeAndHateToggleOnTheServer() throws Exception {
        openWall();
        app.signIn();
        // Post 13 sits at index 12 of the server's array, which runs from oldest to newest; its
        // like count goes 13, then 14, then back to 13.
        int position = positionOf("Merhaba 13 #atarikafa");
        app.click(list, position, R.id.likeLayout);
        app.waitFor(() -> app.server.getData().getJSONArray("wall").getJSONObject(12).getString("likes").equals("14"));
        assertEquals("liked", app.localStorage.getString("w13_like", ""));
        app.click(list, position, R.id.likeLayout);
        app.waitFor(() -> app.server.getData().getJSONArray("wall").getJSONObject(12).getString("likes").equals("13"));
        // Hate count goes from 0 to 1, and storage marks the post as hated.
        app.click(list, position, R.id.txtViewHateCount);
        app.waitFor(() -> app.server.getData().getJSONArray("wall").getJSONObject(12).getString("hates").equals("1"));
        assertEquals("hated", app.localStorage.getString("w13_hate", ""));
    }

    @Test
    public void aPostedMessageAndPhotoAppearAndTheAuthorCanDeleteThem() throws Exception {
        openWall();
        app.signIn();
        // Position 0 is the header row, whose message area opens the text dialog.
        app.click(list, 0, R.id.clickMessageLayout);
        confirm("Selam");
        // The typed text gets " #atarikafa" appended, and the new post lands right under the
        // header.
        app.waitFor(() -> positionOf("Selam #atarikafa") == 1);
        // Calls the picker result handler directly, as if the gallery had returned this file.
        WallUserInterface.onMediaPicked(wall.getActivity(), WallUserInterface.REQUEST_PHOTO, Uri.fromFile(file("photo.jpg")));
        confirm("Fotom");
        app.waitFor(() -> positionOf("Fotom #atarikafa") == 1);
        assertFalse(((Wall.Normal) objects.get(1)).photo.isEmpty());

        app.click(list, positionOf("Selam #atarikafa"), R.id.txtDelete);
        confirm(null);
        app.waitFor(() -> positionOf("Selam #atarikafa") < 0);
        // 14 original posts, plus 2 added, minus 1 deleted, gives 15.
        assertEquals(15, app.server.getData().getJSONArray("wall").length());
    }

    @Test
    public void aGuestIsAskedToSignInBeforePosting() throws Exception {
        openWall();
        app.click(list, 0, R.id.clickMessageLayout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without sign-in, the header opens a sign-in dialog whose positive button reads
        // "Twitter", not the message input.
        assertEquals("Twitter", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aPostedVideoGoesFromInProgressToActive() throws Exception {
        openWall();
        app.signIn();
        WallUserInterface.onMediaPicked(wall.getActivity(), WallUserInterface.REQUEST_VIDEO, Uri.fromFile(file("clip.mp4")));
        confirm("Videom");
        // A VideoHeader row with the in-progress message appears first; the finished post replaces
        // it later.
        app.waitFor(() -> objects.size() > 1 && objects.get(1) instanceof Wall.VideoHeader
                && ((Wall.VideoHeader) objects.get(1)).message.equals("Videonuz hazırlanıyor!"));
        app.waitFor(() -> positionOf("Videom #atarikafa") == 1, 15);
        assertFalse(MainActivity.isVideoAdded);
        assertTrue(((Wall.Normal) objects.get(positionOf("Videom #atarikafa"))).isVideo);
    }

    /** The wall is pulled to refresh while a signed-in user's video with this text is still uploading. */
    private void refreshDuringAnUpload(String text) throws Exception {
        MainActivity.currentWallText = text;
        MainActivity.isVideoUploadingBackground = true;
        wall.reload(true);
        // Waits for the header and VideoHeader rows and for the app's OkHttp client to have no
        // running calls, so one reload has settled before the next begins.
        app.waitFor(() -> objects.size() > 2 && objects.get(1) instanceof Wall.VideoHeader
                && app.application.getClient().dispatcher().runningCallsCount() == 0);
    }

    @Test
    public void anUploadRefreshedOverIsPostedOnceAndAClosedWallStopsPolling() throws Exception {
        openWall();
        app.signIn();
        refreshDuringAnUpload("Videom");
        // Two refreshes during the same upload must still yield only one post.
        refreshDuringAnUpload("Videom");
        MainActivity.requestHelper.uploadVideo(file("clip.mp4"));
        app.waitFor(() -> wall.timerVideoStatusCheck != null);
        // Gives any duplicate post time to reach the server before the count is checked.
        Thread.sleep(600);
        assertEquals(1, newPosts().size());
        assertEquals(MainActivity.requestHelper.getUploadedVideoUrl(), newPosts().get(0).getString("video"));

        // Destroying the activity must cancel and null the wall's status-check timer.
        app.main.pause().stop().destroy();
        assertNull("the status polling ends with the wall", wall.timerVideoStatusCheck);
    }

    @Test
    public void aWallClosedDuringAnUploadPostsTheVideoOnceItIsUp() throws Exception {
        openWall();
        app.signIn();
        refreshDuringAnUpload("Klip");
        app.main.pause().stop().destroy();
        // With the wall gone and the upload still unfinished, nothing may be posted yet.
        Thread.sleep(1000);
        assertEquals(0, newPosts().size());
        MainActivity.requestHelper.uploadVideo(file("clip.mp4"));
        // The post appears only once the upload finishes, using the text saved before the wall
        // closed.
        app.waitFor(() -> newPosts().size() == 1);
        assertEquals("Klip #atarikafa", newPosts().get(0).getString("text"));
        assertEquals(MainActivity.requestHelper.getUploadedVideoUrl(), newPosts().get(0).getString("video"));
    }
}
