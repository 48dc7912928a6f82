package com.twitter.sdk.android.core.identity;

import android.app.Activity;

import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's sign-in client (a sign-in service that can't be had here). authorize answers
 * at once with a session for the user named by the system properties twitter.user.id, twitter.user.name
 * and twitter.user.token, or fails when twitter.user.id is set to an empty value.
 */
public class TwitterAuthClient {

    public interface Callback {
        void success(TwitterSession session);

        void failure(Exception e);
    }

    public void authorize(Activity activity, Callback callback) {
        String id = System.getProperty("twitter.user.id", "1001");
        if (id.isEmpty()) {
            callback.failure(new IllegalStateException("no Twitter user is set"));
            return;
        }
        callback.success(new TwitterSession(Long.parseLong(id), System.getProperty("twitter.user.name", "atarikafa_fan"),
                System.getProperty("twitter.user.token", "twitter-token-" + id)));
    }
}
