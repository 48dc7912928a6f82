/*
 * Builds one feed or blog post from its JSON object for the screens, and the nested Comment and
 * Badge classes parse the post's last comment in the same way. The post's identity and content are
 * fixed once it is built. Likes, comment count, liked flag and last comment can still be changed,
 * so a screen can update a post in place after the user acts on it.
 */
package com.belroto.partneratarikafa.models;

import org.json.JSONObject;

/**
 * A post of the social feed or the blog, with its last comment. Missing texts read "null", as the screens expect.
 */
public class SocialFeedItem {
    private final String id, platform, type, name, avatar, content, date, image, video, url, blogTitle;
    private final double ratio;
    /**
     * These stay mutable so a like or a new comment can update the shown post without fetching it
     * again; both start at "0" when the JSON lacks them.
     */
    private String likes, totalComments;
    /**
     * This flag is not read from the JSON, so every parsed post starts unliked until a caller sets
     * it.
     */
    private boolean liked;
    private Comment comment;

    public SocialFeedItem(JSONObject json) {
        id = json.optString("id");
        platform = json.optString("platform");
        type = json.optString("type");
        name = json.optString("name");
        avatar = json.optString("avatar");
        content = json.optString("content");
        date = json.optString("date");
        image = json.optString("image");
        // An absent video or url becomes the empty string, so callers can test it with isEmpty.
        video = json.optString("video", "");
        url = json.optString("url", "");
        blogTitle = json.optString("blogTitle");
        // A missing or non-numeric ratio falls back to 1.
        ratio = json.optDouble("ratio", 1);
        likes = json.optString("likes", "0");
        totalComments = json.optString("totalComments", "0");
        JSONObject last = json.optJSONObject("comment");
        // A post without a comment object keeps a null comment, so callers check for null before
        // showing it.
        comment = last == null ? null : new Comment(last);
    }

    public String getId() { return id; }
    public String getPlatform() { return platform; }
    public String getType() { return type; }
    public String getName() { return name; }
    public String getAvatar() { return avatar; }
    public String getContent() { return content; }
    public String getDate() { return date; }
    public String getImage() { return image; }
    public String getVideo() { return video; }
    public String getUrl() { return url; }
    public String getBlogTitle() { return blogTitle; }
    public double getRatio() { return ratio; }
    public String getLikes() { return likes; }
    public void setLikes(String likes) { this.likes = likes; }
    public String getTotalComments() { return totalComments; }
    public void setTotalComments(String totalComments) { this.totalComments = totalComments; }
    public boolean isLiked() { return liked; }
    public void setLiked(boolean liked) { this.liked = liked; }
    public Comment getComment() { return comment; }
    public void setComment(Comment comment) { this.comment = comment; }

    /** A comment: its author, avatar, text and the author's badge, if any. */
    public static class Comment {
        private final String userName, userAvatar, text;
        private final Badge badge;

        public Comment(JSONObject json) {
            userName = json.optString("userName");
            userAvatar = json.optString("userAvatar");
            // The comment's text is read from the key "comment", not "text".
            text = json.optString("comment");
            JSONObject badgeJson = json.optJSONObject("badge");
            // Only the badge's image is read; without a badge object, getBadge returns null.
            badge = badgeJson == null ? null : new Badge(badgeJson.optString("image"));
        }

        public String getUserName() { return userName; }
        public String getUserAvatar() { return userAvatar; }
        public String getComment() { return text; }
        public Badge getBadge() { return badge; }
    }

    public static class Badge {
        private final String image;

        public Badge(String image) { this.image = image; }

        public String getImage() { return image; }
    }
}
