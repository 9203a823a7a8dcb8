// Stand-in for the Twitter Kit's Tweet model (the real kit is not served).
package com.twitter.sdk.android.core.models;

public class Tweet {
    public String text;
    public User user;
}
