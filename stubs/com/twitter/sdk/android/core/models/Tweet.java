// Stand-in for the Twitter Kit's Tweet model (the real kit is not served).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {
    public long id;
    @SerializedName("created_at")
    public String createdAt;
    public String text;
    public User user;
}
