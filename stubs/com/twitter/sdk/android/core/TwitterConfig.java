// Stand-in for the Twitter Kit's TwitterConfig (the real kit is not served).
package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Collects the context, auth config, logger and debug flag through a builder and keeps them
 * unchanged.
 */
public class TwitterConfig {
    final Context context;
    final TwitterAuthConfig authConfig;
    final DefaultLogger logger;
    final boolean debug;

    private TwitterConfig(Builder b) {
        context = b.context;
        authConfig = b.authConfig;
        logger = b.logger;
        debug = b.debug;
    }

    public static class Builder {
        private final Context context;
        private TwitterAuthConfig authConfig;
        private DefaultLogger logger;
        private boolean debug;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            this.authConfig = authConfig;
            return this;
        }

        public Builder logger(DefaultLogger logger) {
            this.logger = logger;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(this);
        }
    }
}
