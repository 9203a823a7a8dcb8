// Stand-in for the Twitter Kit's Twitter entry point (the real kit is not served): keeps the config.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig sConfig;

    public static void initialize(TwitterConfig config) {
        sConfig = config;
    }
}
