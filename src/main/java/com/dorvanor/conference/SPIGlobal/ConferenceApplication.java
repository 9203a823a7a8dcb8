/*
 * Sets up crash reporting, analytics, image loading, an Instagram service, Twitter, and Firebase
 * database, storage and messaging handles once in onCreate, then hands them out through
 * getInstance. The signed-in Firebase user, the app's User and the current Event live in static
 * fields, so every caller in the process shares one copy. setEvent writes the Event to shared
 * preferences, and onCreate or a lazy getEvent reads it back. reAuthenticateUser and logout use
 * the stored email and access-code credentials to keep the cached Firebase user in step with
 * FirebaseAuth.
 */
package com.dorvanor.conference.SPIGlobal;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.Picasso;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramService;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramServiceGenerator;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import io.fabric.sdk.android.Fabric;

public class ConferenceApplication extends MultiDexApplication {

	private static final String TAG = ConferenceApplication.class.getSimpleName();
	private static User sCurrentUser;
	private static Event sEvent;
	/**
	 * Assigned in onCreate; until then getInstance returns null, which is why activities check it
	 * before use.
	 */
	private static ConferenceApplication sInstance;
	/**
	 * Cache of the FirebaseAuth user; null makes the next getFirebaseUser ask FirebaseAuth again.
	 */
	private static FirebaseUser sFirebaseUser;
	private static FirebaseAnalytics sFirebaseAnalytics;
	private static InstagramService sInstagramservice;
	/**
	 * Shared, public Picasso instance built in onCreate, whose listener logs every failed image
	 * load.
	 */
	public static Picasso sPicasso;

	public static final String COMPANY_ID = "qcpEmxseU0fhJmNFElUKKdg0IB92";

	public static final String STORAGE_BUCKET = "gs://app-bucket.example";

	private DatabaseReference rootFirebaseDatabaseReference;
	private FirebaseStorage rootFirebaseStorage;
	private FirebaseMessaging rootFirebaseMessaging;

	@Override
	public void onCreate() {
		super.onCreate();

		Fabric.with(this, new Crashlytics());
		FirebaseDatabase.getInstance().setLogLevel(Logger.Level.DEBUG);
		sInstance = this;
		sFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Picasso.Builder picassoBuilder = new Picasso.Builder(getApplicationContext());

		picassoBuilder.listener(new Picasso.Listener() {
			@Override
			public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
				Log.e("Picasso", "Loading Image Failed", e);
			}
		});

		sPicasso = picassoBuilder.build();

		sInstagramservice = InstagramServiceGenerator.createService(InstagramService.class);
		// The saved event is restored here; a fresh Event is used only when none was saved.
		sCurrentUser = new User();
		Event savedEvent = ConstantsHelper.getEventSharedPreference(this);
		sEvent = savedEvent != null ? savedEvent : new Event();
		rootFirebaseStorage = FirebaseStorage.getInstance(STORAGE_BUCKET);
		rootFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
		// keepSynced on the root reference keeps the whole database tree synchronised in the local
		// cache, so single-value reads elsewhere have a local copy to use.
		rootFirebaseDatabaseReference.keepSynced(true);
		rootFirebaseMessaging = FirebaseMessaging.getInstance();
		TwitterConfig config = new TwitterConfig.Builder(this)
				.twitterAuthConfig(new TwitterAuthConfig(getString(R.string.twitter_consumer_key),
						getString(R.string.twitter_consumer_secret)))
				.logger(new DefaultLogger(Log.DEBUG))
				.debug(true)
				.build();
		Twitter.initialize(config);
	}

	public static ConferenceApplication getInstance() {
		return sInstance;
	}

	/**
	 * Fills the cache from FirebaseAuth lazily; once it is non-null, the same user is returned
	 * until setFirebaseUser or logout replaces it.
	 */
	public FirebaseUser getFirebaseUser() {
		if (sFirebaseUser == null) {
			sFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		}
		return sFirebaseUser;
	}

	public void setFirebaseUser(FirebaseUser firebaseUser) {
		sFirebaseUser = firebaseUser;
	}

	/**
	 * A non-null user is reauthenticated with the email and access code saved in preferences, when
	 * both exist, and cached at once. The reauthentication runs asynchronously and its listener
	 * only logs, so the user is cached before that task finishes. A null user clears the cache.
	 */
	public void reAuthenticateUser(FirebaseUser currentUser) {
		if (currentUser != null) {
			Log.e(TAG, "Current User is not null");
			String email = ConstantsHelper.getPrefsUserEmail(this);
			String accesscode = ConstantsHelper.getPrefsUserAccessCode(this);
			if (email != null && accesscode != null) {
				Log.e(TAG, "Reauthenticating user");
				AuthCredential credential = EmailAuthProvider.getCredential(email, accesscode);
				currentUser.reauthenticate(credential)
						.addOnCompleteListener(new OnCompleteListener<Void>() {

							@Override
							public void onComplete(@NonNull Task<Void> task) {
								Log.e(TAG, "User is re-authenticated");
							}
						});
			}
			setFirebaseUser(currentUser);
		}
		else {
			setFirebaseUser(null);
		}
	}

	/**
	 * Clearing sFirebaseUser after signOut makes the next getFirebaseUser read from FirebaseAuth
	 * instead of returning the signed-out user.
	 */
	public void logout(Context context) {
		ConstantsHelper.clearCredentials();
		FirebaseAuth.getInstance().signOut();
		sFirebaseUser = null;
	}

	public User getCurrentUser() {
		return sCurrentUser;
	}

	public void setCurrentUser(User currentUser) {
		sCurrentUser = currentUser;
	}

	/**
	 * Falls back to the preference copy when the static field is null; the result can still be
	 * null when nothing was saved.
	 */
	public Event getEvent() {
		if(sEvent == null) {
			sEvent = ConstantsHelper.getEventSharedPreference(this);
		}
		return sEvent;
	}

	/**
	 * Saves to preferences before updating the static field, so the next onCreate restores this
	 * event.
	 */
	public void setEvent(Event event) {
		ConstantsHelper.setEventSharedPreference(this, event);
		sEvent = event;
	}

	public DatabaseReference getRootFirebaseDatabaseReference() {
		return rootFirebaseDatabaseReference;
	}

	public void setRootFirebaseDatabaseReference(DatabaseReference rootFirebaseDatabaseReference) {
		this.rootFirebaseDatabaseReference = rootFirebaseDatabaseReference;
	}

	public FirebaseStorage getRootFirebaseStorage() {
		return rootFirebaseStorage;
	}

	public void setRootFirebaseStorage(FirebaseStorage rootFirebaseStorage) {
		this.rootFirebaseStorage = rootFirebaseStorage;
	}

	public InstagramService getInstagramservice() {
		return sInstagramservice;
	}
}
