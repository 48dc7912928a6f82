/*
 * Defines the callbacks through which RequestHelper hands parsed server answers back to a screen.
 * Each kind of result has its own method, carrying parsed models, mixed lists of items or plain
 * strings. A separate callback reports a failure with a single string.
 */
package com.belroto.partneratarikafa.utils.network;

import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.models.LiveDetails;
import com.belroto.partneratarikafa.models.SocialFeedItem;

import java.util.ArrayList;

/**
 * The answers of RequestHelper's requests. Every callback is empty, so a screen overrides only those it needs.
 * They are called on OkHttp's thread.
 */
public abstract class RequestHelperListener {
    public void onSettingsFetched() {}
    public void onLiveEventsFetched(LiveDetails liveDetails) {}
    public void onWidgetPlaylistFetched(Item.Playlist playlist) {}
    public void onUserPlaylistFetched(Item.Playlist playlist, String playlistInitial) {}
    public void onVideoDetailsFetched(Item.Video video, ArrayList<Object> similarVideos) {}
    public void onSocialFeedFetched(ArrayList<Object> list) {}
    public void onSurveyRefresh(ArrayList<Object> surveyList) {}
    public void onSurveyVoted() {}
    public void onWallFetched(ArrayList<Object> list, String timestamp) {}
    public void onVideoStatusChanged(String status, String sentAt) {}
    public void onWallItemSaved(String id) {}
    public void onDeleteFinished() {}
    /**
     * Delivers the channel page's counts, the ids of liked albums and two mixed item lists in a
     * single call, so a screen receives them together.
     */
    public void onChannelDetailsParsed(int totalPhoto, int totalFavPhoto, int publicPhoto, int totalVideo, int videoCount, int followerCount, int followingCount, ArrayList<Integer> likedAlbumIds, ArrayList<Object> list, ArrayList<Object> notificationList) {}
    public void onCommentsFetched(ArrayList<SocialFeedItem.Comment> comments, String totalComments) {}
    public void onCommentSaved(SocialFeedItem.Comment comment, String totalComments) {}
    public void onLoginCompleted() {}
    /**
     * This is the only failure callback, and it carries a String with no exception or status code.
     */
    public void onRequestFailed(String path) {}
}
