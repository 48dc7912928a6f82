package com.belroto.core.models;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The entries that the lists show: videos, playlists, live and survey banners, ad banners and the masthead.
 */
public class Item {

    /** A video; its fields (id, title, duration, date, thumbnail, ...) by name. Two videos with the same id are equal. */
    public static class Video {
        public HashMap<String, String> videoObjectsString = new HashMap<>();

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Video)) return false;
            String id = videoObjectsString.get("id");
            return id != null && id.equals(((Video) other).videoObjectsString.get("id"));
        }

        @Override
        public int hashCode() {
            String id = videoObjectsString.get("id");
            return id == null ? 0 : id.hashCode();
        }
    }

    /** A list of entries; playlistObjects holds its id, title and the "next" page cursor. */
    public static class Playlist {
        public ArrayList<Object> objects = new ArrayList<>();
        public HashMap<String, String> playlistObjects = new HashMap<>();
        public boolean isUserList;
    }

    public static class LiveBanner {
        public String avatar, name, viewers, message, color, url;
    }

    public static class SurveyBanner {
        public String avatar, name, startedAt, viewers, message, color;
    }

    public static class AdBanner {
        public String type, url, banner, redirection, click, view, code, impression;
        public boolean isGoogleAd;
    }

    public static class AdMasthead {
        public String title, account, count, hashtag, thumbnail, video_id, click;
    }
}
