package com.belroto.partneratarikafa.models;

import android.media.MediaPlayer;
import android.view.View;

import org.json.JSONObject;

/**
 * The entries of the fan wall: its header, the header of the user's video being uploaded, and the posts.
 */
public class Wall {

    /** The top of the wall: the wall's hashtag and message, above the post buttons. */
    public static class Header {
        public final String hashtag, message;

        public Header(String hashtag, String message) {
            this.hashtag = hashtag;
            this.message = message;
        }
    }

    /** The user's own video while it uploads or is prepared; inProgress is false once it failed. */
    public static class VideoHeader {
        public final String name, avatar, message, sentAt;
        public final boolean inProgress;

        public VideoHeader(String name, String avatar, String message, String sentAt, boolean inProgress) {
            this.name = name;
            this.avatar = avatar;
            this.message = message;
            this.sentAt = sentAt;
            this.inProgress = inProgress;
        }
    }

    /**
     * A wall post. A video post gets the MediaPlayer and loading view of its row from the adapter, so that the
     * wall's scrolling plays and pauses it.
     */
    public static class Normal {
        private final String id, redirection, view;
        public final String userId, userName, avatar, text, photo, video, sentAt, click;
        public String likes, hates, totalComments;
        public final boolean sponsored, isVideo;
        public SocialFeedItem.Comment comment;
        public MediaPlayer mediaPlayer;
        public View imgVideoLoading;

        public Normal(JSONObject json) {
            id = json.optString("id");
            userId = json.optString("userId");
            userName = json.optString("userName");
            avatar = json.optString("avatar");
            text = json.optString("text");
            photo = json.optString("photo", "");
            video = json.optString("video", "");
            sentAt = json.optString("sentAt");
            likes = json.optString("likes", "0");
            hates = json.optString("hates", "0");
            totalComments = json.optString("totalComments", "0");
            redirection = json.isNull("redirection") ? null : json.optString("redirection");
            view = json.isNull("view") ? null : json.optString("view");
            click = json.isNull("click") ? null : json.optString("click");
            sponsored = json.optBoolean("sponsored");
            isVideo = !video.isEmpty();
            JSONObject last = json.optJSONObject("comment");
            comment = last == null ? null : new SocialFeedItem.Comment(last);
        }

        /** Two posts with the same id are the same post, so a page that overlaps the one before adds nothing twice. */
        @Override
        public boolean equals(Object other) {
            return other instanceof Normal && id.equals(((Normal) other).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        public String getId() { return id; }
        public String getRedirection() { return redirection; }
        public String getView() { return view; }

        /** Sound on or off for the post's video. */
        public void setSoundOn(boolean on) {
            if (mediaPlayer != null) mediaPlayer.setVolume(on ? 1f : 0f, on ? 1f : 0f);
        }
    }
}
