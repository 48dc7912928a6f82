package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's signed-in session: the user and the token that the channel API login takes.
 */
public class TwitterSession {
    private final long userId;
    private final String userName;
    private final String token;

    public TwitterSession(long userId, String userName, String token) {
        this.userId = userId;
        this.userName = userName;
        this.token = token;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }
}
