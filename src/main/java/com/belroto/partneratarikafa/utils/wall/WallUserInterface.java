/*
 * Turns the fan wall's button clicks into posts and deletions. Each click first checks for a
 * stored user id and, if there is none, opens the login dialog and drops the click. Text comes
 * from a dialog and goes to RequestHelper.saveWallItem together with the wall hashtag, access
 * token, user id and wall id from LocalStorage. For photos and videos the picker result has to be
 * passed to onMediaPicked. A photo is then sent inline as Base64. A video is copied to the cache
 * and handed to MainActivity's static requestHelper for upload.
 */
package com.belroto.partneratarikafa.utils.wall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;

import com.belroto.core.dblib.LocalStorage;
import com.belroto.partneratarikafa.PartnerApplication;
import com.belroto.partneratarikafa.activities.MainActivity;
import com.belroto.partneratarikafa.fragments.WallFragment;
import com.belroto.partneratarikafa.utils.login.LoginUserInterface;
import com.belroto.partneratarikafa.utils.network.RequestHelper;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Posting to and deleting from the fan wall. A user who is not signed in is asked to sign in first; a post
 * carries the user's text plus the wall's hashtag; a photo or video is picked first and a video uploads in the
 * background, after which the wall saves it.
 */
public class WallUserInterface {
    /**
     * These are the picker request codes; onMediaPicked ignores every other code, so an activity
     * can forward all of its results there.
     */
    public static final int REQUEST_PHOTO = 7101, REQUEST_VIDEO = 7102;

    /**
     * Used only to open the login dialog when the user is not yet signed in.
     */
    private final TwitterAuthClient twitterAuthClient;

    public WallUserInterface(TwitterAuthClient twitterAuthClient) {
        this.twitterAuthClient = twitterAuthClient;
    }

    private static LocalStorage storage(Activity activity) {
        return ((PartnerApplication) activity.getApplicationContext()).getLocalStorage();
    }

    private boolean signedIn(Activity activity, RequestHelper requestHelper) {
        // A non-empty stored user id is all that counts as signed in; the access token is not
        // looked at here.
        if (!storage(activity).getString("belroto_user_id", "").equals("")) return true;
        // The login dialog opens with the "all" option and this returns false, so the click is not
        // carried out and the user has to click again after signing in.
        LoginUserInterface.show(activity, requestHelper, twitterAuthClient, "Duvara yazabilmek için\nsosyal medya hesaplarınızı kullanabilirsiniz!", "all", storage(activity));
        return false;
    }

    /** Asks for the post's text, then hands it on. */
    private static void askText(Activity activity, String title, final TextListener then) {
        // The text is read only when the positive button is pressed; the negative button has no
        // listener, so cancelling never calls the TextListener.
        final EditText text = new EditText(activity);
        new AlertDialog.Builder(activity).setTitle(title).setView(text).setNegativeButton("Vazgeç", null)
                .setPositiveButton("Paylaş", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        then.onText(text.getText().toString());
                    }
                }).show();
    }

    private interface TextListener {
        void onText(String text);
    }

    private static void save(Activity activity, RequestHelper requestHelper, String photo, String text) {
        LocalStorage localStorage = storage(activity);
        // The hashtag is appended after one space, so text "hi" with hashtag "#x" is sent as "hi
        // #x", and with no stored hashtag it becomes "hi " with a trailing space; the first
        // argument is always null from here.
        requestHelper.saveWallItem(null, photo, text + " " + localStorage.getString("settings.wall.hashtag", ""),
                localStorage.getString("belroto_user_accessToken", ""), localStorage.getString("belroto_user_id", ""),
                localStorage.getString("settings.wall.id", ""));
    }

    public void onClickMessage(final Activity activity, final RequestHelper requestHelper) {
        if (!signedIn(activity, requestHelper)) return;
        askText(activity, "Mesajın", new TextListener() {
            @Override
            public void onText(String text) {
                save(activity, requestHelper, null, text);
            }
        });
    }

    public void onClickPhoto(Activity activity, RequestHelper requestHelper) {
        // Only the picker starts here; the text is asked for later in onMediaPicked, once the
        // activity result comes back.
        if (signedIn(activity, requestHelper)) pick(activity, "image/*", REQUEST_PHOTO);
    }

    public void onClickVideo(Activity activity, RequestHelper requestHelper) {
        if (signedIn(activity, requestHelper)) pick(activity, "video/*", REQUEST_VIDEO);
    }

    private static void pick(Activity activity, String type, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(type), requestCode);
    }

    /** The picked photo is posted with its text; the picked video uploads in the background with its text kept. */
    public static void onMediaPicked(final Activity activity, final int requestCode, final Uri media) {
        // Any other request code returns before a dialog is shown, so forwarding unrelated results
        // has no effect.
        if (requestCode != REQUEST_PHOTO && requestCode != REQUEST_VIDEO) return;
        askText(activity, requestCode == REQUEST_PHOTO ? "Fotoğrafın" : "Videon", new TextListener() {
            @Override
            public void onText(String text) {
                try {
                    if (requestCode == REQUEST_PHOTO) {
                        // The whole photo is read into memory and sent as a single Base64 string
                        // without line breaks (NO_WRAP).
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        copy(activity.getContentResolver().openInputStream(media), bytes);
                        save(activity, MainActivity.requestHelper, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP), text);
                    } else {
                        // The cache file name is fixed, so each new video upload overwrites the
                        // previous copy.
                        File file = new File(activity.getCacheDir(), "wall-upload.mp4");
                        copy(activity.getContentResolver().openInputStream(media), new FileOutputStream(file));
                        // The text is not sent with the video; it is kept in MainActivity's static
                        // field, and the flag marks an upload in progress before the wall reloads.
                        MainActivity.currentWallText = text;
                        MainActivity.isVideoUploadingBackground = true;
                        MainActivity.requestHelper.uploadVideo(file);
                        MainActivity.reloadWall();
                    }
                } catch (Exception e) {
                    // A failure to read the media or to start the upload is only printed; the user
                    // gets no message.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies in 8 KB chunks until read returns no more bytes, then closes both streams, including
     * the output stream the caller opened.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        out.close();
    }

    /** Posts one of the channel's virtual items (settings.virtualItem.items, comma separated), when the settings allow them. */
    public void onClickVirtual(final Activity activity, final RequestHelper requestHelper) {
        LocalStorage localStorage = storage(activity);
        // Gifts are off when either setting is the exact string "false"; a missing setting reads
        // as empty and is allowed. The sign-in check comes last, so the login dialog never opens
        // while gifts are off.
        if (localStorage.getString("settings.virtualItem.status", "").equals("false") || localStorage.getString("settings.virtualItem.wall", "").equals("false")
                || !signedIn(activity, requestHelper)) {
            return;
        }
        // An empty setting splits into one empty entry, so the list then shows a single blank
        // item; entries keep their spaces in the list and are trimmed only when posted, so " rose"
        // is posted as "rose" plus the hashtag.
        final String[] items = localStorage.getString("settings.virtualItem.items", "").split(",");
        new AlertDialog.Builder(activity).setTitle("Hediye gönder").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save(activity, requestHelper, null, items[which].trim());
            }
        }).show();
    }

    /** Asks to confirm, deletes the post on the server and then drops it from the wall. */
    public void showWallDeletePopup(final Activity activity, final RequestHelper requestHelper, final WallFragment wallFragment, final String post) {
        new AlertDialog.Builder(activity).setMessage("Paylaşımın silinsin mi?").setNegativeButton("Hayır", null)
                .setPositiveButton("Evet", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // RequestHelper runs this Runnable after the delete, and the list update
                        // is posted with runOnUiThread so it happens on the main thread whichever
                        // thread runs it.
                        requestHelper.deleteWallItem(post, new Runnable() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // No id is passed, so which entry is dropped is decided
                                        // inside WallFragment.
                                        wallFragment.deleteItemFromList();
                                    }
                                });
                            }
                        });
                    }
                }).show();
    }
}
