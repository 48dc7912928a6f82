/*
 * Sends every channel API call asynchronously through OkHttp, and each answer object parses the
 * reply on OkHttp's callback thread before telling the listener. Each URL is built from the stored
 * base URL plus the channel id and the stored user id. Signed calls also carry the stored access
 * token in their form, so the login answer, which saves those values, has to finish before signed
 * calls can identify the user. A network error, a non-2xx reply, unparsable JSON or any exception
 * thrown while handling an answer all end in onRequestFailed with the request path. Answers also
 * write shared state: local storage, PartnerApplication, static fields of MainActivity and the
 * uploaded video URL.
 */
package com.belroto.partneratarikafa.utils.network;

import android.app.Activity;

import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.models.Events;
import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.PartnerApplication;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.activities.MainActivity;
import com.belroto.partneratarikafa.models.LiveDetails;
import com.belroto.partneratarikafa.models.SocialFeedItem;
import com.belroto.partneratarikafa.models.SurveyItem;
import com.belroto.partneratarikafa.models.Wall;
import com.belroto.partneratarikafa.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The channel API: every request a screen makes, each answer parsed into the models and handed to the listener.
 * The API's base URL is Utils.getApiUrl().
 */
public class RequestHelper {
    private final Activity activity;
    private final OkHttpClient client;
    private final Utils utils;
    private final LocalStorage localStorage;
    /**
     * May be null; each answer then does its storage work and skips the callback.
     */
    private RequestHelperListener listener;
    /**
     * This field is volatile because the upload answer writes it on an OkHttp thread while the
     * screen polls it from another thread.
     */
    private volatile String uploadedVideoUrl;

    public RequestHelper(Activity activity, OkHttpClient client, Utils utils, LocalStorage localStorage) {
        this.activity = activity;
        this.client = client;
        this.utils = utils;
        this.localStorage = localStorage;
    }

    public void setListener(RequestHelperListener listener) {
        this.listener = listener;
    }

    /**
     * The per-request parser; an exception it throws is reported as a failure of that request.
     */
    private interface Answer {
        void handle(JSONObject json) throws Exception;
    }

    private String channelId() {
        return activity.getResources().getString(R.string.channel_id);
    }

    /**
     * Every URL carries channel and user as query parameters, and user is "" before sign-in. If
     * the stored base URL is not an http or https URL, HttpUrl.parse returns null and newBuilder
     * throws on the caller's thread.
     */
    private HttpUrl.Builder url(String path) {
        return HttpUrl.parse(utils.getApiUrl() + path).newBuilder().addQueryParameter("channel", channelId())
                .addQueryParameter("user", localStorage.getString("belroto_user_id", ""));
    }

    /**
     * The builder is built only here, so query parameters that callers add after url() are
     * included.
     */
    private void get(HttpUrl.Builder url, Answer answer) {
        send(new Request.Builder().url(url.build()).build(), answer);
    }

    private void post(String path, RequestBody body, Answer answer) {
        send(new Request.Builder().url(url(path).build()).post(body).build(), answer);
    }

    /**
     * Token and user are read from storage when the form is built, so a call made before login
     * sends empty strings.
     */
    private FormBody.Builder form() {
        return new FormBody.Builder().add("token", localStorage.getString("belroto_user_accessToken", ""))
                .add("user", localStorage.getString("belroto_user_id", ""));
    }

    private void send(final Request request, final Answer answer) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reports the encoded path, e.g. "/wall/status", or "/api/wall/status" when the
                // base URL has the path "/api", so the listener can tell which call failed.
                if (listener != null) listener.onRequestFailed(request.url().encodedPath());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, and this happens before the status
                // check, so error replies are consumed too.
                String body = response.body().string();
                try {
                    // A non-2xx status is turned into an exception so it takes the same failure
                    // path as bad JSON.
                    if (!response.isSuccessful()) throw new IOException("answered " + response.code());
                    answer.handle(new JSONObject(body));
                } catch (Exception e) {
                    if (listener != null) listener.onRequestFailed(request.url().encodedPath());
                }
            }
        });
    }

    /**
     * Turns each array element into an Item.Video whose map holds every non-array value as a
     * string. Nested arrays are dropped, and a null array gives an empty list.
     */
    private static ArrayList<Object> videos(JSONArray array) {
        ArrayList<Object> videos = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // An element that is not an object gives null here; json.keys() then throws, and the
            // whole request is reported as failed.
            JSONObject json = array.optJSONObject(i);
            Item.Video video = new Item.Video();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!(json.opt(key) instanceof JSONArray)) video.videoObjectsString.put(key, json.optString(key));
            }
            videos.add(video);
        }
        return videos;
    }

    /**
     * Flattens nested objects into dotted keys: the prefix "settings.poll." with {"a":{"b":1}}
     * saves "settings.poll.a.b" = "1". Other values, arrays included, are saved through
     * String.valueOf. A null json throws at keys().
     */
    private static void store(LocalStorage localStorage, String prefix, JSONObject json) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof JSONObject) store(localStorage, prefix + key + ".", (JSONObject) value);
            else localStorage.save(prefix + key, String.valueOf(value));
        }
    }

    /** The channel's settings (stored under their names, settings.* among them), its menu and its event settings. */
    public void fetchChannelSettings() {
        get(url("/channel"), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                // With no "settings" object, store throws here, so neither the menu nor the events
                // are set and the listener only hears a failure.
                store(localStorage, "", json.optJSONObject("settings"));
                PartnerApplication application = (PartnerApplication) activity.getApplicationContext();
                HashMap<String, ArrayList> menu = new HashMap<>();
                JSONArray entries = json.optJSONArray("menu");
                ArrayList<HashMap<String, String>> pages = new ArrayList<>();
                // Each menu entry becomes a map of its values as strings; a missing "menu" gives
                // an empty page list.
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    HashMap<String, String> page = new HashMap<>();
                    JSONObject entry = entries.optJSONObject(i);
                    for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        page.put(key, entry.optString(key));
                    }
                    pages.add(page);
                }
                menu.put("menu", pages);
                application.setMenuDetailsObject(menu);
                Events events = new Events();
                JSONObject eventJson = json.optJSONObject("events");
                // Without an "events" object, the loop runs zero times and Events stays empty;
                // Nstat.getEventUrl then returns null.
                for (Iterator<String> keys = eventJson == null ? null : eventJson.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    events.eventObjects.put(key, eventJson.optString(key));
                }
                application.setEvents(events);
                // Settings, menu and events are all stored before this call, so the listener can
                // read them at once.
                if (listener != null) listener.onSettingsFetched();
            }
        });
    }

    /** The live details, kept in PartnerApplication; with keepOnly the listener is not told. */
    public void fetchLiveDetails(final boolean keepOnly) {
        get(url("/live"), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                LiveDetails liveDetails = new LiveDetails(json);
                ((PartnerApplication) activity.getApplicationContext()).setLiveDetails(liveDetails);
                // The details are stored in the application in both cases; keepOnly only silences
                // the listener.
                if (!keepOnly && listener != null) listener.onLiveEventsFetched(liveDetails);
            }
        });
    }

    /** One page (from 1) of a widget list. */
    public void fetchWidgetListData(String id, int page) {
        get(url("/widgets/" + id).addQueryParameter("page", String.valueOf(page)), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                Item.Playlist playlist = new Item.Playlist();
                playlist.objects = videos(json.optJSONArray("videos"));
                if (listener != null) listener.onWidgetPlaylistFetched(playlist);
            }
        });
    }

    /** A user playlist by its id, or its next page by the "next" cursor of the page before ("null" after the last). */
    public void fetchUserListData(final String idOrNext) {
        // A "next" cursor is a full URL that already carries its own query, so it is used as it
        // is; any other value is taken as a playlist id. "null" does not parse as a URL and would
        // request /playlists/null, so callers stop at it.
        HttpUrl next = HttpUrl.parse(idOrNext);
        get(next != null ? next.newBuilder() : url("/playlists/" + idOrNext), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                Item.Playlist playlist = new Item.Playlist();
                playlist.isUserList = true;
                playlist.objects = videos(json.optJSONArray("videos"));
                playlist.playlistObjects.put("id", json.optString("id"));
                playlist.playlistObjects.put("title", json.optString("title"));
                // isNull is true both for an absent key and for a JSON null, so the last page
                // stores the text "null".
                playlist.playlistObjects.put("next", json.isNull("next") ? "null" : json.optString("next"));
                // idOrNext is handed back so the listener can tell a first page from a
                // continuation.
                if (listener != null) listener.onUserPlaylistFetched(playlist, idOrNext);
            }
        });
    }

    /** A video's details (its stream among them) merged into the video, and its similar videos. */
    public void fetchVideoDetails(final Item.Video video) {
        get(url("/videos/" + video.videoObjectsString.get("id")), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                ArrayList<Object> similar = videos(json.optJSONArray("similar"));
                // Wrapping the answer in a one-element array reuses videos(), which skips the
                // "similar" array. Fetched keys overwrite the video's values, and keys the answer
                // lacks are kept. The caller's video is changed on OkHttp's thread.
                video.videoObjectsString.putAll(((Item.Video) videos(new JSONArray().put(json)).get(0)).videoObjectsString);
                if (listener != null) listener.onVideoDetailsFetched(video, similar);
            }
        });
    }

    /**
     * The feed and the blog share this parser and the onSocialFeedFetched callback, so the
     * listener cannot tell which list arrived.
     */
    private Answer feedAnswer() {
        return new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                ArrayList<Object> list = new ArrayList<>();
                JSONArray items = json.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) list.add(new SocialFeedItem(items.optJSONObject(i)));
                if (listener != null) listener.onSocialFeedFetched(list);
            }
        };
    }

    /** A page (from 1) of the social feed; filter is a platform or "" for all. */
    public void fetchChannelSocialFeed(int page, String filter, boolean comments) {
        get(url("/feed").addQueryParameter("page", String.valueOf(page)).addQueryParameter("filter", filter)
                .addQueryParameter("comments", String.valueOf(comments)), feedAnswer());
    }

    /** A page (from 1) of the blog. */
    public void fetchChannelBlog(String page, boolean comments) {
        get(url("/blog").addQueryParameter("page", page).addQueryParameter("comments", String.valueOf(comments)), feedAnswer());
    }

    /**
     * Likes or unlikes ("like" / "unlike") a feed post (channelOrId is the channel, id the post) or a wall post
     * (channelOrId is the post); the like is kept under the post id + "_like".
     */
    public void like(String type, final String action, String channelOrId, String id) {
        // For the wall the post is channelOrId, otherwise id: like("wall", "like", "42", x) sends
        // id=42 and saves "42_like".
        final String post = type.equals("wall") ? channelOrId : id;
        post("/like", form().add("type", type).add("action", action).add("id", post).build(), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                // The local mark changes only after the server accepts the call; any action other
                // than "like" removes it.
                if (action.equals("like")) localStorage.save(post + "_like", "liked");
                else localStorage.remove(post + "_like");
            }
        });
    }

    /** Hates or unhates ("hate" / "unhate") a post; kept under the post id + "_hate". */
    public void hate(String type, final String action, final String id) {
        post("/hate", form().add("type", type).add("action", action).add("id", id).build(), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                // Any action other than "hate" removes the local mark, again only after a
                // successful reply.
                if (action.equals("hate")) localStorage.save(id + "_hate", "hated");
                else localStorage.remove(id + "_hate");
            }
        });
    }

    /** The poll: its values stored under settings.poll.*, its options handed on. */
    public void fetchChannelPoll() {
        get(url("/poll"), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                // getJSONObject throws if "poll" is missing, so the listener then hears only a
                // failure and no options.
                store(localStorage, "settings.poll.", json.getJSONObject("poll"));
                ArrayList<Object> options = new ArrayList<>();
                JSONArray array = json.optJSONArray("options");
                for (int i = 0; array != null && i < array.length(); i++) options.add(new SurveyItem(array.getJSONObject(i)));
                if (listener != null) listener.onSurveyRefresh(options);
            }
        });
    }

    /** Votes for an option; the chosen option's image, when it has one, is stored under survey_voted_image_ + poll id. */
    public void saveSurveyVote(final String pollId, String optionId) {
        post("/poll/vote", form().add("poll", pollId).add("option", optionId).build(), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                // An empty or absent image stores nothing, and the listener is told of the vote
                // either way.
                if (!json.optString("image", "").isEmpty()) localStorage.save("survey_voted_image_" + pollId, json.getString("image"));
                if (listener != null) listener.onSurveyVoted();
            }
        });
    }

    /** The wall posts older than the timestamp ("" for the newest), and the timestamp of the page's last post. */
    public void fetchChannelWall(String timestamp, boolean comments) {
        get(url("/wall").addQueryParameter("ts", timestamp).addQueryParameter("comments", String.valueOf(comments)), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                ArrayList<Object> list = new ArrayList<>();
                JSONArray items = json.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) list.add(new Wall.Normal(items.getJSONObject(i)));
                // The answer's timestamp is handed on so the next call can ask for the posts older
                // than it; an absent one becomes "".
                if (listener != null) listener.onWallFetched(list, json.optString("timestamp"));
            }
        });
    }

    /** The state of a posted video: "inprogress", "active" or "error". */
    public void fetchChannelWallVideoStatus(String postId) {
        get(url("/wall/status").addQueryParameter("id", postId), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                // A missing status throws and ends in onRequestFailed; sentAt may be absent and
                // becomes "".
                if (listener != null) listener.onVideoStatusChanged(json.getString("status"), json.optString("sentAt"));
            }
        });
    }

    /** Posts to the wall: a video URL, a photo (as data) or neither, with the text. */
    public void saveWallItem(String video, String photo, String text, String token, String userId, String wallId) {
        // This call signs with the token and user given by the caller, not with form()'s stored
        // values.
        FormBody.Builder body = new FormBody.Builder().add("text", text).add("token", token).add("user", userId).add("wall", wallId);
        // A null video or photo is left out of the form, so a text-only post sends neither.
        if (video != null) body.add("video", video);
        if (photo != null) body.add("photo", photo);
        post("/wall", body.build(), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                // The id is stored before the listener is told, so code run from the callback
                // already finds it.
                MainActivity.currentAddedPostId = json.getString("id");
                if (listener != null) listener.onWallItemSaved(json.getString("id"));
            }
        });
    }

    /** Uploads a video file in the background; getUploadedVideoUrl answers its URL once it is uploaded. */
    public void uploadVideo(File file) {
        // Cleared first, so a poll cannot return the previous upload's URL; it stays null if this
        // upload fails.
        uploadedVideoUrl = null;
        // The file is sent as the whole request body, with the type video/mp4.
        post("/upload", RequestBody.create(MediaType.parse("video/mp4"), file), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                uploadedVideoUrl = json.getString("url");
            }
        });
    }

    public String getUploadedVideoUrl() {
        return uploadedVideoUrl;
    }

    /** Deletes the user's own wall post; then runs deleted. */
    public void deleteWallItem(String post, final Runnable deleted) {
        post("/wall/delete", form().add("id", post).build(), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                // Runs on OkHttp's thread, only after a successful reply, and before the listener
                // is told.
                deleted.run();
                if (listener != null) listener.onDeleteFinished();
            }
        });
    }

    /** The comments of a post of the wall, the feed or the blog. */
    public void fetchComments(String from, String id) {
        get(url("/comments").addQueryParameter("from", from).addQueryParameter("id", id), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                ArrayList<SocialFeedItem.Comment> comments = new ArrayList<>();
                JSONArray array = json.optJSONArray("comments");
                for (int i = 0; array != null && i < array.length(); i++) comments.add(new SocialFeedItem.Comment(array.getJSONObject(i)));
                // The total comes from the answer, not from the list size, and defaults to "0".
                if (listener != null) listener.onCommentsFetched(comments, json.optString("totalComments", "0"));
            }
        });
    }

    /** Writes a comment as the signed-in user. */
    public void saveComment(String from, String id, String text) {
        post("/comments", form().add("from", from).add("id", id).add("comment", text).build(), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                if (listener != null) {
                    // The saved comment must be in the answer; without it getJSONObject throws and
                    // the listener only hears a failure.
                    listener.onCommentSaved(new SocialFeedItem.Comment(json.getJSONObject("comment")), json.optString("totalComments", "0"));
                }
            }
        });
    }

    /** Signs in to the channel with a social account; the user is stored under belroto_user_*. */
    public void login(String provider, String providerId, String name, String token) {
        // This call uses a plain form, not form(), because no user is stored yet.
        post("/login", new FormBody.Builder().add("provider", provider).add("id", providerId).add("name", name).add("token", token).build(), new Answer() {
            @Override
            public void handle(JSONObject json) throws Exception {
                // id, name and accessToken are required, and avatar may be absent; if a required
                // value is missing, the keys saved before it stay saved and isLogin is not set.
                localStorage.save("belroto_user_id", json.getString("id"));
                localStorage.save("belroto_user_name", json.getString("name"));
                localStorage.save("belroto_user_avatar", json.optString("avatar"));
                localStorage.save("belroto_user_accessToken", json.getString("accessToken"));
                // Set only after the user's values are saved, so code that checks isLogin finds
                // them in storage.
                MainActivity.isLogin = true;
                if (listener != null) listener.onLoginCompleted();
            }
        });
    }
}
