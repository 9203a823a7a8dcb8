package com.dorvanor.conference.SPIGlobal;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.activities.SplashActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.SignInActivity;
import com.facebook.FacebookSdk;
import com.google.firebase.StandIn;
import com.instagram.standin.InstagramStandInServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app from its start the way a user does, on the stand-ins and their seed. Each test
 * begins with the seed as it ships and nobody signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public abstract class AppTest {

	/** Seed accounts: Alice takes part in one event, Bob in both. */
	protected static final String ALICE = "alice@example.com", ALICE_CODE = "ALICE1";
	protected static final String BOB = "bob@example.com", BOB_CODE = "BOB222";

	@BeforeClass
	public static void startInstagramStandIn() throws Exception {
		InstagramStandInServer.start();
	}

	@Before
	public void resetStandIns() {
		StandIn.reset();
		ConferenceApplication.getInstance().setFirebaseUser(null);
		// On a phone the manifest's FacebookInitProvider does this at start.
		FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
	}

	/** Runs what is due on the main looper, giving background work (HTTP, detectors) time to post. */
	protected static void idle() {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	protected static void wait(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		idle();
	}

	protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		idle();
		return activity;
	}

	/** The screen that {@code from} opened, started as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
		}
		try {
			return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static SignInActivity openSignIn() {
		SplashActivity splash = launch(SplashActivity.class, null);
		wait(3);
		return next(splash);
	}

	/** Types the e-mail and access code on the sign-in screen and taps Sign in. */
	protected static void signIn(SignInActivity signIn, String email, String code) {
		type(signIn, R.id.edit_text_email, email);
		type(signIn, R.id.edit_text_access_code, code);
		click(signIn, R.id.button_sign_in);
	}

	/** From the start: signs in and returns the screen that sign-in opens. */
	protected static <T extends Activity> T signInFromStart(String email, String code) {
		SignInActivity signIn = openSignIn();
		signIn(signIn, email, code);
		return next(signIn);
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	protected static void click(View view) {
		if (!view.performClick()) {
			throw new AssertionError("Nothing handles a tap on " + view);
		}
		idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
