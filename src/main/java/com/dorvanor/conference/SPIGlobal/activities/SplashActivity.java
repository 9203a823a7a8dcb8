/*
 * Shows a full-screen splash layout, logs any launch extras, and after three seconds opens sign-in
 * and finishes itself. The delayed task is posted on a Handler, and onDestroy clears it so a
 * splash closed early does not launch sign-in.
 */
package com.dorvanor.conference.SPIGlobal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.welcome.SignInActivity;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    private static final long SPLASH_TIME_OUT_MILL_SEC = 3000;

    /**
     * Created with the activity on the main thread, so the posted runnable runs on the main
     * thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemUtils.setFullScreen(this);

        setContentView(R.layout.activity_splash);

        // For logging extras
        if (getIntent() != null &&
                getIntent().getExtras() != null) {
            Log.d(TAG, "Received intents: " + getIntent().getExtras().size());
            Bundle bundle = getIntent().getExtras();
            Log.d(TAG, "Extras received: " + bundle.getString("isTriggered"));
        } else {
            Log.d(TAG, "No intent received");
        }

        // Start sign in activity
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent intent = SignInActivity.newIntent(SplashActivity.this);
                startActivity(intent);
                // Finishing takes the splash off the back stack, so Back from sign-in does not
                // return here.
                finish();

            }
        }, SPLASH_TIME_OUT_MILL_SEC);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message, including the delayed launch.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
