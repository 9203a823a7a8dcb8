// Stand-in for the Twitter Kit's TwitterSession (the real kit is not served): a signed-in account.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final String authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(String authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
