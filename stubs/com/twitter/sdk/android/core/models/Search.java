// Stand-in for the Twitter Kit's Search model (the real kit is not served).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Search {
    @SerializedName("statuses")
    public List<Tweet> tweets;
}
