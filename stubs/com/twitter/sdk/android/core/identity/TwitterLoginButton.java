// Stand-in for the Twitter Kit's TwitterLoginButton (Twitter sign-in can't be had): a tap signs in the seed's account and calls the callback.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in with Twitter");
        }
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /** The sign-in finishes here, with no other screen, so there is no activity result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void logIn() {
        if (callback == null) {
            throw new IllegalStateException("Callback must not be null, did you call setCallback?");
        }
        final Callback<TwitterSession> cb = callback;
        // Reported later on the main thread, as the result of the real sign-in screen would be.
        Handler main = new Handler(Looper.getMainLooper());
        JsonObject account = TwitterCore.getInstance().getSeedAccount();
        if (account == null) {
            main.post(() -> cb.failure(new TwitterException("Authorization failed, request was canceled.")));
            return;
        }
        final TwitterSession session = new TwitterSession(account.get("user_id").getAsLong(),
                account.get("screen_name").getAsString());
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        main.post(() -> cb.success(new Result<>(session, null)));
    }
}
