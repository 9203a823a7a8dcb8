// Stand-in for the Instagram sign-in screen (Instagram's web sign-in can't be had): returns the Instagram stand-in's seed account as the signed-in profile.
package com.dorvanor.conference.SPIGlobal.instagram;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Hands the signed-in account back to its caller as EXTRA_INSTAGRAM_PROFILE with RESULT_OK, or
 * RESULT_CANCELED when there is no account to sign in.
 */
public class InstagramWebViewActivity extends AppCompatActivity {

    private static final String TAG = InstagramWebViewActivity.class.getSimpleName();

    public static final String EXTRA_INSTAGRAM_PROFILE = "extra_instagram_profile";

    /** The Instagram stand-in's data (stubs/com/instagram/standin), on the class path. */
    private static final String STANDIN_SEED = "/com/instagram/standin/instagram_seed.json";

    public static Intent newIntent(Context context) {
        return new Intent(context, InstagramWebViewActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream(STANDIN_SEED), StandardCharsets.UTF_8)) {
            JsonObject account = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("accounts").get(0).getAsJsonObject();
            InstagramProfile profile = new Gson().fromJson(account, InstagramProfile.class);
            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_INSTAGRAM_PROFILE, profile));
        } catch (Exception e) {
            Log.e(TAG, "No Instagram account to sign in", e);
        }
        finish();
    }
}
