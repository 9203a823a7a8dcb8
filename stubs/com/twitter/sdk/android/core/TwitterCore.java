// Stand-in for the Twitter Kit's TwitterCore (the real kit is not served): session manager, API client and the seed (twitter_seed.json).
package com.twitter.sdk.android.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class TwitterCore {
    private static TwitterCore sInstance;
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();
    private TwitterApiClient apiClient;
    private JsonObject seed;

    public static synchronized TwitterCore getInstance() {
        if (sInstance == null) {
            sInstance = new TwitterCore();
        }
        return sInstance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public synchronized TwitterApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new TwitterApiClient();
        }
        return apiClient;
    }

    /** The seed's Twitter account (token, user_id, screen_name), or null when it holds none. */
    public JsonObject getSeedAccount() {
        return getSeed().has("account") && getSeed().get("account").isJsonObject() ? getSeed().getAsJsonObject("account") : null;
    }

    /** The stand-in's data: the account the login button signs in and the tweets search runs over. */
    synchronized JsonObject getSeed() {
        if (seed == null) {
            try (Reader r = new InputStreamReader(TwitterCore.class.getResourceAsStream("twitter_seed.json"), StandardCharsets.UTF_8)) {
                seed = JsonParser.parseReader(r).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("Twitter stand-in seed missing", e);
            }
        }
        return seed;
    }
}
