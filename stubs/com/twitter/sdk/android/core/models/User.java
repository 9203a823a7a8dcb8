// Stand-in for the Twitter Kit's User model (the real kit is not served).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    public long id;
    public String name;
    @SerializedName("screen_name")
    public String screenName;
}
