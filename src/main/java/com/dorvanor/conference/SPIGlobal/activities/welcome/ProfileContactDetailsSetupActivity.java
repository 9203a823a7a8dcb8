/*
 * Lets the signed-in user review their email and contact number and link Facebook, Twitter,
 * LinkedIn and Instagram accounts, writing the results into the app-wide current user and that
 * user's Firebase node. onCreate wires each link button: while not activated it starts that
 * provider's login, and once activated it opens the stored profile page. A successful link sets
 * one field on mUser, activates the button and calls updateUserSocialMediaFields, which
 * republishes the user to the application and merges the social map into the database. Login
 * results return through onActivityResult, which forwards every result to the Facebook, Twitter
 * and LinkedIn handlers and handles the Instagram request itself.
 */
package com.dorvanor.conference.SPIGlobal.activities.welcome;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISession;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramProfile;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramWebViewActivity;
import com.dorvanor.conference.SPIGlobal.models.FacebookUser;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.socialmediamodels.LinkedInUserProfile;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Screen state lives in the fields below, and every callback runs against this one instance, so
 * results are applied to whatever views and mUser this instance holds.
 */
public class ProfileContactDetailsSetupActivity extends AppCompatActivity {

    private static final String TAG = ProfileContactDetailsSetupActivity.class.getSimpleName();
    /**
     * Passed to startActivityForResult in linkInstagram and matched in the onActivityResult
     * switch, where every result is also handed to the three SDK handlers before the switch runs.
     */
    private static final int REQUEST_CODE_INSTAGRAM_PERMISSION = 1;

    /* Variables */
    private Context mContext;
    private Toolbar mToolbar;
    private EditText mEmailEditText;
    private EditText mContactNumberEditText;
    private Button mFacebookLinkButton;
    private TextView mFacebookUsernameText;
    private Button mTwitterLinkButton;
    private TextView mTwitterUsernameText;
    private Button mLinkedInLinkButton;
    private TextView mLinkedInUsernameText;
    private Button mInstagramLinkButton;
    private TextView mInstagramUsernameText;
    private Button mSkipButton;
    private Button mNextButton;
    /**
     * Current user taken from ConferenceApplication in onCreate; every link flow and updateUser
     * change it in place and then push it back with setCurrentUser before writing to the database.
     */
    private User mUser;
    /**
     * Created in onCreate and registered with LoginManager in linkFacebook; it only sees login
     * results because onActivityResult forwards them to it.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * Not clicked by the user directly: the Twitter link button calls callOnClick on it, and the
     * callback set on it in onCreate does the linking.
     */
    private TwitterLoginButton mTwitterLoginButton;
    /**
     * Shown only by updateUser; both database completion listeners dismiss it.
     */
    private ProgressDialog mUpdatingProfileProgressDialog;

    /* Firebase references */
    private DatabaseReference mDatabase;
    /**
     * Points at users/<uid>; updateChildren merges maps into this node rather than replacing it.
     */
    private DatabaseReference mUserDatabaseReference;

    /**
     * Plain explicit intent with no extras; the screen reads everything it needs from
     * ConferenceApplication and Firebase.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ProfileContactDetailsSetupActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_contact_details_setup);

        mContext = this;

        // Read before any view is wired; the prefill checks below call its getters without a null
        // check, while updateUI guards against null.
        mUser = ConferenceApplication.getInstance().getCurrentUser();

        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.prompt_updating_profile));

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Requires a signed-in Firebase user, because the uid is read directly to build the node
        // path.
        mUserDatabaseReference = mDatabase.child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        // The cast holds because mContext was just set to this activity.
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen first, then applies the slide-to-right transition to the exit.
                onBackPressed();
                AnimationUtil.slideToRightTransition((AppCompatActivity) mContext);
            }
        });

        mEmailEditText = (EditText) findViewById(R.id.edit_text_email);
        mContactNumberEditText = (EditText) findViewById(R.id.edit_text_contact_number);

        /* Facebook setup */
        mFacebookLinkButton = (Button) findViewById(R.id.button_link_facebook);
        mFacebookCallbackManager = CallbackManager.Factory.create();
        mFacebookLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activated state doubles as the linked flag: it is set from stored data
                // during onCreate and by each login callback after a successful link.
                if (!mFacebookLinkButton.isActivated()) {

                    /* If not activated, open facebook popup to allow user to login */
                    linkFacebook();
                } else {

                    /* If activated, open the user's Facebook page */
                    SystemUtils.goToWebsiteIntent(mContext, mUser.getFacebookProfilePageUrl());
                }
            }
        });
        mFacebookUsernameText = (TextView) findViewById(R.id.text_facebook_linked_username);
        // A non-blank Facebook id counts as linked; the label shows the app user's first and last
        // name, not a name read from Facebook.
        if (mUser.getFacebookId() != null && !mUser.getFacebookId().trim().isEmpty()) {
            mFacebookUsernameText.setText(mUser.getFirstName() + " " + mUser.getLastName());
            mFacebookLinkButton.setActivated(true);
        }

        /* Twitter setup */
        mTwitterLoginButton = (TwitterLoginButton) findViewById(R.id.button_twitter_login);
        mTwitterLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.i(TAG, "Twitter login successful");

                // When the session data is missing nothing is stored and the button stays
                // unlinked, but the session is still cleared below.
                if (result.data != null) {
                    Log.i(TAG, "Received data:\n" + result.data.getUserName() + "\n" + result.data.getUserId());

                    // Only the screen name is kept; the Twitter user id is logged and then
                    // dropped.
                    mUser.setTwitterScreenName(result.data.getUserName());

                    mTwitterUsernameText.setText(String.format(Locale.getDefault(), getString(R.string.format_twitter), mUser.getTwitterScreenName()));
                    mTwitterLinkButton.setActivated(true);

                    updateUserSocialMediaFields();
                } else {
                    Log.w(TAG, "Result data is null");
                }

                /* Logout from the session */
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, "Twitter login failed", exception);
            }
        });
        mTwitterLinkButton = (Button) findViewById(R.id.button_link_twitter);
        mTwitterLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Clicked");

                // callOnClick starts the Twitter SDK login; its result arrives through
                // onActivityResult, which passes it to mTwitterLoginButton and so to the callback
                // above.
                if (!mTwitterLinkButton.isActivated()) {

                    /* If not activated, start the Twitter login to allow user to login */
                    mTwitterLoginButton.callOnClick();
                } else {
                    /* If activated, open the user's Twitter page */
                    SystemUtils.goToWebsiteIntent(mContext, mUser.getTwitterProfilePageUrl());
                }
            }
        });
        mTwitterUsernameText = (TextView) findViewById(R.id.text_twitter_linked_username);
        // Same prefill rule as Facebook, but the label is the screen name run through the
        // format_twitter string.
        if (mUser.getTwitterScreenName() != null && !mUser.getTwitterScreenName().trim().isEmpty()) {
            mTwitterUsernameText.setText(String.format(Locale.getDefault(), getString(R.string.format_twitter), mUser.getTwitterScreenName()));
            mTwitterLinkButton.setActivated(true);
        }

        /* LinkedIn setup */
        mLinkedInLinkButton = (Button) findViewById(R.id.button_link_linkedin);
        mLinkedInUsernameText = (TextView) findViewById(R.id.text_linkedin_linked_username);
        mLinkedInLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once linked, the stored LinkedIn id is opened directly as a web address, because
                // linkLinkedIn fills it with the profile URL from the API response.
                if (!mLinkedInLinkButton.isActivated()) {

                    /* If not activated, open LinkedIn popup to allow user to login */
                    linkLinkedIn();
                } else {

                    /* If activated, open the user's LinkedIn page */
                    SystemUtils.goToWebsiteIntent(mContext, mUser.getLinkedinId());
                }
            }
        });
        if (mUser.getLinkedinId() != null && !mUser.getLinkedinId().trim().isEmpty()) {
            mLinkedInUsernameText.setText(mUser.getFirstName() + " " + mUser.getLastName());
            mLinkedInLinkButton.setActivated(true);
        }

        /* Instagram setup */
        mInstagramLinkButton = (Button) findViewById(R.id.button_link_instagram);
        mInstagramLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mInstagramLinkButton.isActivated()) {

                    /* If not activated, open the Instagram login page */
                    linkInstagram();
                } else {

                    /* If activated, open the user's Instagram page */
                    SystemUtils.goToWebsiteIntent(mContext, mUser.getInstagramProfilePageUrl());
                }
            }
        });
        mInstagramUsernameText = (TextView) findViewById(R.id.text_instagram_linked_username);
        // Unlike Facebook and LinkedIn, the Instagram label shows the stored Instagram username
        // itself.
        if (mUser.getInstagramUsername() != null && !mUser.getInstagramUsername().trim().isEmpty()) {
            mInstagramLinkButton.setActivated(true);
            mInstagramUsernameText.setText(mUser.getInstagramUsername());
        }

        /* Skip and next buttons setup */
        mSkipButton = (Button) findViewById(R.id.button_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip sets the same preference as a successful save but writes nothing, so edits
                // in the two text fields are discarded.
                ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);

                /* Check if single event only */
                if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
                    Intent intent = DashboardActivity.newIntent(mContext);
                    startActivity(intent);
                } else {
                    Intent intent = EventsListActivity.newIntent(mContext);
                    startActivity(intent);
                }
            }
        });
        mNextButton = (Button) findViewById(R.id.button_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /* Update the user in the server */
                updateUser();
            }
        });

        // Runs after all listeners are wired, filling the two text fields from mUser.
        updateUI();
    }

    /**
     * The web view activity returns an InstagramProfile extra, read in onActivityResult under
     * REQUEST_CODE_INSTAGRAM_PERMISSION.
     */
    private void linkInstagram() {

        Intent intent = InstagramWebViewActivity.newIntent(mContext);
        startActivityForResult(intent, REQUEST_CODE_INSTAGRAM_PERMISSION);
    }

    /**
     * Starts LinkedIn auth with the basic-profile scope; on success it requests the current
     * member's profile as JSON, and a 200 response is parsed so its standard profile URL becomes
     * the stored LinkedIn id before the social fields are saved.
     */
    private void linkLinkedIn() {

        /* Initialize the LinkedIn login activity */
        LISessionManager.getInstance(getApplicationContext())
                .init((Activity) mContext, Scope.build(Scope.R_BASICPROFILE),
                        new AuthListener() {
                            @Override
                            public void onAuthSuccess() {
                                Log.i(TAG, "LinkedIn login successful");

                                LISession session = LISessionManager.getInstance(getApplicationContext()).getSession();
                                // Validity is only logged; the profile request is made whether or
                                // not the session reports itself valid.
                                Log.d(TAG, "Retrieved session, valid: " + session.isValid());

                                String url = "https://api.linkedin.com/v1/people/~?format=json";

                                /* Get authenticated user data */
                                APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
                                apiHelper.getRequest(mContext, url, new ApiListener() {
                                    @Override
                                    public void onApiSuccess(ApiResponse apiResponse) {
                                        Log.i(TAG, "LinkedIn success response code: " + apiResponse.getStatusCode());
                                        Log.i(TAG, "LinkedIn response details: " + apiResponse.getResponseDataAsString());

                                        int statusCode = apiResponse.getStatusCode();
                                        // Only 200 is handled; any other code, for example 401,
                                        // falls to default and is just logged, leaving the account
                                        // unlinked.
                                        switch (statusCode) {
                                            case 200:

                                                /* Convert to json then Gson */
                                                JSONObject responseJSON = apiResponse.getResponseDataAsJson();
                                                // Default Gson naming, so JSON keys map to
                                                // LinkedInUserProfile fields under the same names.
                                                Gson gson = new Gson();
                                                LinkedInUserProfile linkedInUserProfile = gson.fromJson(responseJSON.toString(), LinkedInUserProfile.class);
                                                Log.d(TAG, "Retrieved LinkedIn User: " + linkedInUserProfile.toString());

                                                /* Update user with data */
                                                mUser.setLinkedinId(linkedInUserProfile.getSiteStandardProfileRequest().getUrl());

                                                /* Update UI */
                                                if (mUser.getLinkedinId() != null && !mUser.getLinkedinId().trim().isEmpty()) {
                                                    mLinkedInUsernameText.setText(mUser.getFirstName() + " " + mUser.getLastName());
                                                    mLinkedInLinkButton.setActivated(true);

                                                    updateUserSocialMediaFields();
                                                }
                                                break;

                                            default:
                                                Log.w(TAG, "No implementaton for status code: " + statusCode);
                                        }
                                    }

                                    @Override
                                    public void onApiError(LIApiError liApiError) {
                                        Log.e(TAG, "Error with LinkedIn API request", liApiError);
                                    }
                                });
                            }

                            @Override
                            public void onAuthError(LIAuthError liAuthError) {
                                Log.e(TAG, "LinkedIn login error: " + liAuthError.toString());
                            }
                        }, true);
    }

    /**
     * Starts the Facebook login with public_profile and then registers the callback; this order
     * works because the login result arrives later, when onActivityResult forwards it to
     * mFacebookCallbackManager.
     */
    private void linkFacebook() {

        LoginManager.getInstance().logInWithReadPermissions(
                (Activity) mContext, Arrays.asList("public_profile")
        );

        LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i(TAG, "Facebook login successful: " + loginResult.getAccessToken().toString());

                        /* Get the profile details */
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {

                                        // On a Graph error only the code is logged; nothing is
                                        // stored and the session is not logged out.
                                        FacebookRequestError error = response.getError();
                                        if (error != null) {
                                            Log.e(TAG, "Error code received: " + error.getErrorCode());

                                        } else {

                                            // Lower-case-with-underscores naming maps a Java field
                                            // such as firstName to the JSON key first_name;
                                            // single-word keys like id, name and link map
                                            // unchanged.
                                            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                                            FacebookUser facebookUser = gson.fromJson(object.toString(), FacebookUser.class);
                                            Log.i(TAG, "Retrieved Facebook user: " + facebookUser.toString());

                                            /* Update user object */
                                            mUser.setFacebookId(facebookUser.getId());

                                            /* Update UI */
                                            if (mUser.getFacebookId() != null && !mUser.getFacebookId().trim().isEmpty()) {
                                                mFacebookUsernameText.setText(mUser.getFirstName() + " " + mUser.getLastName());
                                                mFacebookUsernameText.setActivated(true);
                                                mFacebookLinkButton.setActivated(true);
                                            }

                                            // Called outside the non-blank check, so the social
                                            // fields are written even when the id came back blank,
                                            // unlike the LinkedIn and Instagram paths.
                                            updateUserSocialMediaFields();

                                            // The Facebook session is dropped after saving; only
                                            // the stored id keeps the account shown as linked, as
                                            // with the Twitter session above.
                                            LoginManager.getInstance().logOut();
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,link");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Log.i(TAG, "Facebook login cancelled");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e(TAG, "Facebook login error: " + error.getMessage(), error);
                    }
                });
    }

    /**
     * Only fills the fields; typed text is read back from them in updateUser.
     */
    private void updateUI() {

        if (mUser != null) {
            mEmailEditText.setText(mUser.getEmail());
            mContactNumberEditText.setText(mUser.getContactNumber());
        } else {
            Log.e(TAG, "User is null. Cannot update UI");
        }
    }

    /**
     * Copies non-empty text from the two fields into mUser, republishes it, shows the progress
     * dialog and merges the toMapDetails map into the user node; on success it sets the skip
     * preference and opens the next setup screen, and on failure it shows a network error toast.
     */
    private void updateUser() {

        /* Get the details from the EditText fields */
        String email = mEmailEditText.getText().toString();
        String contactNumber = mContactNumberEditText.getText().toString();

        /* If details are not empty */
        if (!TextUtils.isEmpty(email)) {
            mUser.setEmail(email);
        }
        if (!TextUtils.isEmpty(contactNumber)) {
            mUser.setContactNumber(contactNumber);
        }

        Log.d(TAG, "Updated user: " + mUser.toString());

        /* Save it to the application and persist it to the server */
        ConferenceApplication.getInstance().setCurrentUser(mUser);

        mUpdatingProfileProgressDialog.show();
        mUserDatabaseReference.updateChildren(mUser.toMapDetails(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // Wrapped so an exception from dismissing, for instance when the screen's window
                // is already gone, does not stop the result handling below.
                try {
                    mUpdatingProfileProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (databaseError == null) {
                    Log.i(TAG, "Successfully updated user");

                    // The preference is set only after the write succeeds, so a failed save leaves
                    // the user on this screen to retry.
                    ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);

                    /* Check if single event only: its topics are set up next */
                    if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
                        Intent intent = ProfileKeywordsSetupActivity.newIntent(mContext);
                        startActivity(intent);
                    } else {
                        Intent intent = EventsListActivity.newIntent(mContext);
                        startActivity(intent);
                    }

                } else {
                    Log.e(TAG, "Error in updating user", databaseError.toException());

                    try {
                        // Wrapped because the listener may run after the screen has gone, when
                        // showing a message can throw.
                        UiUtil.showToastMessage(mContext, getString(R.string.message_network_error));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Shared by all four link flows: republishes mUser and merges only the toMapSocialMedia map
     * into the user node, with no navigation and no message to the user; failures are just logged.
     */
    private void updateUserSocialMediaFields() {

        Log.d(TAG, "Updated user: " + mUser.toString());

        /* Save it to the application and persist it to the server */
        ConferenceApplication.getInstance().setCurrentUser(mUser);

        mUserDatabaseReference.updateChildren(mUser.toMapSocialMedia(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                try {
                    // Same guarded dismiss as in updateUser.
                    mUpdatingProfileProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (databaseError == null) {
                    Log.i(TAG, "Successfully updated social media fields");
                } else {
                    Log.e(TAG, "Error in updating social media fields", databaseError.toException());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to all three SDK handlers regardless of request code, which is how
        // their login callbacks are triggered.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_INSTAGRAM_PERMISSION:
                // A cancelled or failed Instagram login is ignored silently; only RESULT_OK with
                // missing data shows the failure toast.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        InstagramProfile instagramProfile = data.getParcelableExtra(InstagramWebViewActivity.EXTRA_INSTAGRAM_PROFILE);

                        Log.i(TAG, "Retrieved instagram profile: " + instagramProfile.toString());

                        Toast.makeText(mContext, "Link successful", Toast.LENGTH_SHORT).show();

                        /* Update user */
                        mUser.setInstagramUsername(instagramProfile.getUser().getUsername());

                        /* Update screen */
                        if (mUser.getInstagramUsername() != null && !mUser.getInstagramUsername().trim().isEmpty()) {
                            mInstagramUsernameText.setText(instagramProfile.getUser().getUsername());
                            mInstagramLinkButton.setActivated(true);

                            updateUserSocialMediaFields();

                            /* Save the access token */
                            ConstantsHelper.setPrefsUserInstagramAccessToken(mContext, instagramProfile.getAccessToken());
                        }
                    } else {
                        Log.w(TAG, "Instagram profile data is null");

                        Toast.makeText(mContext, "Failed to link. Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
