// Stand-in for the LinkedIn mobile SDK's LISessionManager (LinkedIn sign-in can't be had): init signs in the seed's account (linkedin_seed.json).
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class LISessionManager {
    private static LISessionManager sInstance;
    private LISession session = new LISession(null);
    private JsonObject account;

    public static synchronized LISessionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LISessionManager();
        }
        return sInstance;
    }

    private LISessionManager() {
        try (Reader r = new InputStreamReader(LISessionManager.class.getResourceAsStream("linkedin_seed.json"), StandardCharsets.UTF_8)) {
            JsonObject seed = JsonParser.parseReader(r).getAsJsonObject();
            account = seed.has("account") && seed.get("account").isJsonObject() ? seed.getAsJsonObject("account") : null;
        } catch (Exception e) {
            throw new IllegalStateException("LinkedIn stand-in seed missing", e);
        }
    }

    /** Signs in the seed's account and reports it on the main thread, as the SDK's own sign-in screen would. */
    public void init(Activity activity, final Scope scope, final AuthListener listener, boolean showGoToAppStoreDialog) {
        Handler main = new Handler(Looper.getMainLooper());
        if (account == null) {
            main.post(() -> listener.onAuthError(new LIAuthError("USER_CANCELLED", "No LinkedIn account to sign in")));
            return;
        }
        session = new LISession(account.get("access_token").getAsString());
        main.post(listener::onAuthSuccess);
    }

    public LISession getSession() {
        return session;
    }

    /** The sign-in finishes without another screen, so there is no activity result to take. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    JsonObject getAccount() {
        return account;
    }
}
