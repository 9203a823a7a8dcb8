/*
 * Lets a signed-in attendee choose which contact details and social accounts are shown to other
 * event participants, and save or remove those choices in Firebase. The six switches edit the
 * event networking settings of a local copy of the application's user. The options menu writes
 * those settings under the user's id in the event participants node, and the revoke dialog deletes
 * that node. When a social switch is turned on for an account that is not yet linked, the switch
 * is turned back off and a Facebook, Twitter, LinkedIn or Instagram login starts instead. A
 * successful login stores the account on the user's record and in the application's user. Login
 * results come back through onActivityResult, which passes them to each SDK's handler.
 */
package com.dorvanor.conference.SPIGlobal.activities.networking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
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
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramProfile;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramWebViewActivity;
import com.dorvanor.conference.SPIGlobal.models.EventNetworking;
import com.dorvanor.conference.SPIGlobal.models.FacebookUser;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.socialmediamodels.LinkedInUserProfile;
import com.dorvanor.conference.SPIGlobal.themed.ThemedActivity;
import com.dorvanor.conference.SPIGlobal.views.NegativeCustomDialog;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.Arrays;

import org.json.JSONObject;

public class NetworkingUpdateInfoActivity extends ThemedActivity implements NegativeCustomDialog.NegativeCustomDialogCallbacks {

    public static final String TAG = NetworkingUpdateInfoActivity.class.getSimpleName();

    /**
     * Request code for the Instagram login screen; onActivityResult compares against it to pick
     * out that result.
     */
    private static final int REQUEST_CODE_INSTAGRAM_PERMISSION = 1;

    private TextView mNormalToolbarTitleText;

    private Button revokeAccessButton;

    private SwitchCompat switchCompatFacebook;
    private SwitchCompat switchCompatTwitter;
    private SwitchCompat switchCompatLinkedIn;
    private SwitchCompat switchCompatInstagram;
    private SwitchCompat switchCompatEmail;
    private SwitchCompat switchCompatContactNumber;

    /**
     * Receives the Facebook login result once onActivityResult forwards it, which triggers the
     * callback registered in linkFacebook.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * Built in code and never placed in the layout; the Twitter switch starts the login by calling
     * its click handler.
     */
    private TwitterLoginButton mTwitterLoginButton;

    /**
     * Working copy that the switches and link flows edit; see onCreate and
     * updateUserSocialMediaFields for when the application's user is updated.
     */
    private User currentUser;

    private Context mContext;

    /**
     * Stays null if the event lookup in onCreate throws; saving and revoking then only dismiss the
     * dialog and show an error toast.
     */
    private DatabaseReference eventParticipantsDatabaseReference;

    /**
     * Confirmation dialog for revoking; its positive button reaches revokeAccessFunction through
     * onPositivePressed.
     */
    private NegativeCustomDialog revokeAccessDialog;

    /**
     * Shown while updateNetworking writes the settings; dismissed on success, failure, or in
     * onStop.
     */
    private ProgressDialog progressDialog;
    // progress dialog when revoking access
    private ProgressDialog revokeProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_networking_update_info);
        // Turns on vector drawables from resources, so compat views can load vector icons such as
        // the close icon set below.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Created once here and shown again on each press of the revoke button.
        revokeAccessDialog = NegativeCustomDialog.newInstance("Revoke Access", getString(R.string.body_revoke_access_dialog),
                getString(R.string.label_cancel), "REVOKE");

        // The activity itself, kept as a Context so the anonymous callbacks can cast it back to
        // Activity for SDK calls and runOnUiThread.
        mContext = this;
        mToolbar = SystemUtils.setupToolbar(this, true);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_close_primary_24dp));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mNormalToolbarTitleText = (TextView) findViewById(R.id.text_toolbar_normal_title);

        // The title text starts empty.
        mNormalToolbarTitleText.setText("");

        revokeAccessButton = (Button) findViewById(R.id.button_revoke_access);
        revokeAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Showing a fragment that is already added would fail, so a quick second tap
                    // is ignored; any other exception from show is also swallowed.
                    if (!revokeAccessDialog.isAdded()) {
                        revokeAccessDialog.show(getSupportFragmentManager(), revokeAccessDialog.getTag());
                    }
                } catch (Exception e) {
                }
            }
        });

        progressDialog = UiUtil.initializeProgressDialog(mContext, "Activating Networking Feature");

        revokeProgressDialog = UiUtil.initializeProgressDialog(mContext, "Revoking Access...");

        // Switch changes are made on this user. The application's user receives them only in
        // updateNetworking; updateUserSocialMediaFields passes on account links only.
        currentUser = new User(ConferenceApplication.getInstance().getCurrentUser());

        switchCompatEmail = (SwitchCompat) findViewById(R.id.switch_email);
        switchCompatContactNumber = (SwitchCompat) findViewById(R.id.switch_contact_number);
        switchCompatFacebook = (SwitchCompat) findViewById(R.id.switch_facebook);
        switchCompatTwitter = (SwitchCompat) findViewById(R.id.switch_twitter);
        switchCompatLinkedIn = (SwitchCompat) findViewById(R.id.switch_linked_in);
        switchCompatInstagram = (SwitchCompat) findViewById(R.id.switch_instagram);

        try {
            // Reference to the participants of the current event; if no event is set or the lookup
            // fails, the exception is only printed and the field stays null.
            eventParticipantsDatabaseReference = DatabaseTablesHelper
                    .getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Order matters: the Twitter button must exist before setListeners hands it to the switch.
        // The switches are set from saved values before listeners are attached, so that setup
        // neither edits the user nor starts a login, for example when Facebook is saved as shown
        // but no Facebook id is present.
        setupSocialMediaVariables();

        setInitialSwitch();

        setListeners();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing both dialogs when the activity stops keeps them from outliving the screen
        // they belong to.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (revokeProgressDialog != null) {
            revokeProgressDialog.dismiss();
        }
    }

    /**
     * Shows the saved settings when the user has them; otherwise email and contact number start on
     * and every social account starts off.
     */
    private void setInitialSwitch() {
        if (currentUser.getEventNetworking() != null) {
            EventNetworking eventNetworking = currentUser.getEventNetworking();
            switchCompatEmail.setChecked(eventNetworking.getWillShowEmail());
            switchCompatInstagram.setChecked(eventNetworking.getWillShowInstagram());
            switchCompatContactNumber.setChecked(eventNetworking.getWillShowContactNumber());
            switchCompatFacebook.setChecked(eventNetworking.getWillShowFacebook());
            switchCompatTwitter.setChecked(eventNetworking.getWillShowTwitter());
            switchCompatLinkedIn.setChecked(eventNetworking.getWillShowLinkedIn());
        } else {
            switchCompatEmail.setChecked(true);
            switchCompatContactNumber.setChecked(true);
            switchCompatLinkedIn.setChecked(false);
            switchCompatInstagram.setChecked(false);
            switchCompatFacebook.setChecked(false);
            switchCompatTwitter.setChecked(false);
            switchCompatLinkedIn.setChecked(false);
        }
    }

    /**
     * Each switch writes its flag into the user's EventNetworking and creates that object first if
     * it is missing. The four social switches update their flag only once the matching account is
     * linked, meaning its id, screen name or username is non-empty.
     */
    private void setListeners() {
        switchCompatEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // based on preference display email
                if (currentUser.getEventNetworking() != null) {
                    currentUser.getEventNetworking().setWillShowEmail(isChecked);
                } else {
                    EventNetworking eventNetworking = new EventNetworking();
                    currentUser.setEventNetworking(eventNetworking);
                    currentUser.getEventNetworking().setWillShowEmail(isChecked);
                }
                // Keeps at least one direct contact shown: turning email off while contact number
                // is already off turns contact number back on, which runs that switch's listener
                // with true.
                if (!isChecked) {
                    // check contact number then, so at least one stays shown
                    if (!switchCompatContactNumber.isChecked()) {
                        switchCompatContactNumber.setChecked(true);
                    }
                }
            }
        });

        switchCompatContactNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (currentUser.getEventNetworking() != null) {
                    currentUser.getEventNetworking().setWillShowContactNumber(isChecked);
                } else {
                    EventNetworking eventNetworking = new EventNetworking();
                    currentUser.setEventNetworking(eventNetworking);
                    currentUser.getEventNetworking().setWillShowContactNumber(isChecked);
                }
                // Same rule as the email switch, in the other direction: contact number off with
                // email already off turns email back on.
                if (!isChecked) {
                    // check email then, so at least one stays shown
                    if (!switchCompatEmail.isChecked()) {
                        switchCompatEmail.setChecked(true);
                    }
                }
            }
        });

        switchCompatLinkedIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Linked means a non-empty LinkedIn id; null and "" both count as not linked.
                if (currentUser.getLinkedinId() != null && currentUser.getLinkedinId().length() > 0) {
                    // based on preference display LinkedIn
                    if (currentUser.getEventNetworking() != null) {
                        currentUser.getEventNetworking().setWillShowLinkedIn(isChecked);
                    } else {
                        EventNetworking eventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(eventNetworking);
                        currentUser.getEventNetworking().setWillShowLinkedIn(isChecked);
                    }
                } else {
                    if (isChecked) {
                        // Unchecking runs this listener again with false, which does nothing
                        // because the account is still unlinked. After a successful link the
                        // switch stays off, so the user has to turn it on again to show the
                        // account.
                        compoundButton.setChecked(false);
                        linkLinkedIn();
                    }
                }
            }
        });

        switchCompatFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (currentUser.getFacebookId() != null && currentUser.getFacebookId().length() > 0) {
                    // based on preference display Facebook
                    if (currentUser.getEventNetworking() != null) {
                        currentUser.getEventNetworking().setWillShowFacebook(isChecked);
                    } else {
                        EventNetworking eventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(eventNetworking);
                        currentUser.getEventNetworking().setWillShowFacebook(isChecked);
                    }
                } else {
                    if (isChecked) {
                        // Same pattern as LinkedIn: reset the switch, then start the Facebook
                        // login.
                        compoundButton.setChecked(false);
                        linkFacebook();
                    }
                }
            }
        });

        switchCompatTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (currentUser.getTwitterScreenName() != null && currentUser.getTwitterScreenName().length() > 0) {
                    // based on preference display Twitter
                    if (currentUser.getEventNetworking() != null) {
                        currentUser.getEventNetworking().setWillShowTwitter(isChecked);
                    } else {
                        EventNetworking eventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(eventNetworking);
                        currentUser.getEventNetworking().setWillShowTwitter(isChecked);
                    }
                } else {
                    if (isChecked) {
                        compoundButton.setChecked(false);
                        // Starts the Twitter login through the hidden button; its callback from
                        // setupSocialMediaVariables handles the outcome.
                        mTwitterLoginButton.callOnClick();
                    }
                }
            }
        });

        switchCompatInstagram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (currentUser.getInstagramUsername() != null && currentUser.getInstagramUsername().length() > 0) {
                    // based on preference display Instagram
                    if (currentUser.getEventNetworking() != null) {
                        currentUser.getEventNetworking().setWillShowInstagram(isChecked);
                    } else {
                        EventNetworking gEventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(gEventNetworking);
                        currentUser.getEventNetworking().setWillShowInstagram(isChecked);
                    }
                } else {
                    // For Instagram the login is a separate screen, and its result comes back
                    // through onActivityResult.
                    if (isChecked) {
                        compoundButton.setChecked(false);
                        linkInstagram();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-down transition after the activity has finished going back.
        AnimationUtil.slideToBottomTransition(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_update_networking, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        final int itemId = item.getItemId();
        switch (itemId) {
            // The save item writes the current switch settings; any other item is left to the
            // default handling.
            case (R.id.item_update_networking):
                Log.e(TAG, "UPDATING");
                updateNetworking();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onNegativePressed() {

    }

    /**
     * Confirming the revoke dialog removes the networking entry.
     */
    @Override
    public void onPositivePressed() {
        revokeAccessFunction();
    }

    /**
     * Writes the edited settings to eventParticipants/uid/networking. If the user has no
     * EventNetworking because no switch ever changed, one is built from the switches first.
     * Otherwise the object edited by the listeners is sent as it is. Fields that no listener set
     * keep whatever EventNetworking defaults to.
     */
    private void updateNetworking() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
        if (currentUser.getEventNetworking() == null) {
            EventNetworking eventNetworking = new EventNetworking();
            eventNetworking.setWillShowEmail(switchCompatEmail.isChecked());
            eventNetworking.setWillShowContactNumber(switchCompatContactNumber.isChecked());
            eventNetworking.setWillShowFacebook(switchCompatFacebook.isChecked());
            eventNetworking.setWillShowTwitter(switchCompatTwitter.isChecked());
            eventNetworking.setWillShowLinkedIn(switchCompatLinkedIn.isChecked());
            eventNetworking.setWillShowInstagram(switchCompatInstagram.isChecked());
            currentUser.setEventNetworking(eventNetworking);
        }
        if (eventParticipantsDatabaseReference != null) {
            // toWriteNetworking supplies the value for the networking child; the uid comes from
            // the signed-in Firebase user.
            eventParticipantsDatabaseReference.child(ConferenceApplication.getInstance().getFirebaseUser().getUid()).child("networking")
                    .setValue(currentUser.getEventNetworking().toWriteNetworking())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    ToastUtil.makeToast(mContext, "Error Occurred");
                                }
                            });
                            Log.e(TAG, "Logging write exception", e);
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    ToastUtil.makeToast(mContext, "Successfully updated information");
                                }
                            });
                            // The application's user gets the settings only after a successful
                            // write, so a failed save leaves the app-wide copy unchanged.
                            ConferenceApplication.getInstance().getCurrentUser().setEventNetworking(currentUser.getEventNetworking());
                            // Leaves the screen after saving; the success toast is posted before
                            // the activity closes.
                            onBackPressed();
                        }
                    });
        } else {
            // Without the event reference there is nowhere to write, so the dialog shown above is
            // closed at once.
            progressDialog.dismiss();
            ToastUtil.makeToast(mContext, "Error Occurred");
        }
    }

    /**
     * Removes the networking entry by writing null to eventParticipants/uid/networking, the same
     * path updateNetworking writes to.
     */
    private void revokeAccessFunction() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                revokeProgressDialog.show();
            }
        });
        if (eventParticipantsDatabaseReference != null) {
            // In Firebase, setting a value of null deletes the node and any children under it.
            eventParticipantsDatabaseReference.child(ConferenceApplication.getInstance().getFirebaseUser().getUid()).child("networking")
                    .setValue(null)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        revokeProgressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    ToastUtil.makeToast(mContext, "Error Occurred");
                                }
                            });
                            Log.e(TAG, "Logging write exception", e);
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        revokeProgressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    ToastUtil.makeToast(mContext, "You have revoked access to networking");
                                }
                            });
                            // The application's user loses its settings only after the delete
                            // succeeds. RESULT_OK lets the activity that opened this screen know
                            // access was revoked.
                            ConferenceApplication.getInstance().getCurrentUser().setEventNetworking(null);
                            setResult(Activity.RESULT_OK);
                            onBackPressed();
                        }
                    });
        } else {
            revokeProgressDialog.dismiss();
            ToastUtil.makeToast(mContext, "Error Occurred");
        }
    }

    /**
     * Creates the Facebook callback manager used by linkFacebook and onActivityResult, and the
     * off-screen Twitter button whose callback links the account.
     */
    private void setupSocialMediaVariables() {
        /**
         * Facebook callback
         */
        mFacebookCallbackManager = CallbackManager.Factory.create();

        /**
         * Twitter callback
         */
        mTwitterLoginButton = new TwitterLoginButton(mContext);
        mTwitterLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.i(TAG, "Twitter login successful");
                // On success the Twitter user name becomes the linked screen name and is saved. If
                // there is no session data, nothing is linked and the switch stays off.
                if (result.data != null) {
                    Log.i(TAG, "Received data:\n" +
                            result.data.getUserName() + "\n" +
                            result.data.getUserId());
                    currentUser.setTwitterScreenName(result.data.getUserName());
                    updateUserSocialMediaFields();
                } else {
                    Log.w(TAG, "Result data is null");
                }
                /**
                 * When session has been obtained, clear the active session
                 */
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
            }

            @Override
            public void failure(TwitterException exception) {
                // A failed or cancelled login is only logged; the switch was already turned off.
                Log.e(TAG, "Twitter login failed", exception);
            }
        });
    }

    /**
     * Starts a Facebook login with only the public_profile permission, then registers the result
     * callback. The result arrives later through onActivityResult and mFacebookCallbackManager, so
     * registering after the call still catches it. Each tap on the switch registers the callback
     * again on the shared LoginManager.
     */
    private void linkFacebook() {
        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("public_profile"));

        LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i(TAG, "Facebook login successful: " + loginResult.getAccessToken().toString());

                        // After login, asks the Graph API for the signed-in user; the parameters
                        // set below limit the reply to the listed fields.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        FacebookRequestError facebookRequestError = response.getError();
                                        if (facebookRequestError != null) {
                                            Log.e(TAG, "Error code received: " + facebookRequestError.getErrorCode());
                                        } else {
                                            // parse through the JSON object
                                            Gson gson = new GsonBuilder()
                                                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                                    .create();
                                            // The lower_case_with_underscores policy maps JSON
                                            // keys such as some_key onto camelCase fields of
                                            // FacebookUser.
                                            FacebookUser facebookUser = gson.fromJson(object.toString(), FacebookUser.class);
                                            Log.i(TAG, "Retrieved Facebook user: " + facebookUser.toString());
                                            // link this account
                                            currentUser.setFacebookId(facebookUser.getId());
                                            // Only the Facebook id is stored on the user as the
                                            // link; the other fields are logged and then dropped.
                                            updateUserSocialMediaFields();
                                            // logout from the Facebook account
                                            LoginManager.getInstance().logOut();

                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        /**
                         * only ask for these items
                         */
                        parameters.putString("fields", "id,name,link");
                        // The fields parameter must be set before executeAsync so the request asks
                        // only for id, name and link.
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

    private void linkInstagram() {
        // Opens the Instagram login screen for a result; onActivityResult reads the profile back
        // under REQUEST_CODE_INSTAGRAM_PERMISSION.
        Intent intent = InstagramWebViewActivity.newIntent(mContext);
        startActivityForResult(intent, REQUEST_CODE_INSTAGRAM_PERMISSION);
    }

    private void linkLinkedIn() {
        // Starts a LinkedIn session with the basic profile scope. On success it fetches the
        // member's profile as JSON and stores the profile URL from siteStandardProfileRequest as
        // the linked LinkedIn id.
        LISessionManager.getInstance(getApplicationContext())
                .init((Activity) mContext, Scope.build(Scope.R_BASICPROFILE), new AuthListener() {
                    @Override
                    public void onAuthSuccess() {
                        /**
                         * User successfully logged in. Request profile data from the API.
                         */
                        Log.i(TAG, "LinkedIn login successful");

                        LISession session = LISessionManager.getInstance(getApplicationContext()).getSession();
                        Log.d(TAG, "Retrieved session, valid: " + session.isValid());

                        String url = "https://api.linkedin.com/v1/people/~?format=json";

                        APIHelper.getInstance(getApplicationContext()).getRequest(mContext, url, new ApiListener() {
                            @Override
                            public void onApiSuccess(ApiResponse apiResponse) {
                                Log.i(TAG, "LinkedIn success response code: " + apiResponse.getStatusCode());
                                Log.i(TAG, "LinkedIn response details: " + apiResponse.getResponseDataAsString());

                                int linkedInStatusCode = apiResponse.getStatusCode();
                                // Only status 200 is parsed; any other success code is logged and
                                // the account stays unlinked.
                                switch (linkedInStatusCode) {
                                    case (200):
                                        JSONObject responseJSON = apiResponse.getResponseDataAsJson();
                                        Gson gson = new Gson();
                                        LinkedInUserProfile linkedInUserProfile = gson.fromJson(responseJSON.toString(), LinkedInUserProfile.class);
                                        Log.d(TAG, "Retrieved LinkedIn User: " + linkedInUserProfile.toString());
                                        // The stored id is a profile URL rather than a numeric id;
                                        // it only needs to be non-empty to count as linked for the
                                        // switch.
                                        currentUser.setLinkedinId(linkedInUserProfile.getSiteStandardProfileRequest().getUrl());
                                        updateUserSocialMediaFields();
                                        break;
                                    default:
                                        Log.w(TAG, "No implementaton for status code: " + linkedInStatusCode);
                                }
                            }

                            @Override
                            public void onApiError(LIApiError apiError) {
                                Log.e(TAG, "Error with LinkedIn API request", apiError);
                            }
                        });

                    }

                    @Override
                    public void onAuthError(LIAuthError error) {
                        // Authentication errors are only logged; the switch was already reset to
                        // off.
                        Log.e(TAG, "LinkedIn login error: " + error.toString());
                    }
                }, true);
    }


    /**
     * Saves the social account fields from toMapSocialMedia onto the user's record with
     * updateChildren, so other fields on the record are left as they are. Called after each
     * successful Facebook, Twitter, LinkedIn or Instagram link, once the new id or name is set on
     * currentUser.
     */
    private void updateUserSocialMediaFields() {
        Log.d(TAG, "Updated user: " + currentUser.toString());

        DatabaseReference userDatabaseReference = DatabaseTablesHelper.getUserDatabaseReference(ConferenceApplication.getInstance()
                .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
        // The completion listener decides which user object holds the link, depending on whether
        // the write succeeded.
        userDatabaseReference.updateChildren(currentUser.toMapSocialMedia(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.i(TAG, "Successfully updated social media fields");
                    // On success the application's user is replaced by a copy of this screen's
                    // user object that keeps the application's networking settings, so the new
                    // link is visible app-wide.
                    User linkedUser = new User(currentUser);
                    linkedUser.setEventNetworking(ConferenceApplication.getInstance().getCurrentUser().getEventNetworking());
                    ConferenceApplication.getInstance().setCurrentUser(linkedUser);
                } else {
                    // On failure the record was not updated, so the local link is dropped as well.
                    Log.e(TAG, "Error in updating social media fields", databaseError.toException());
                    // reset the current user, keeping the unsaved switch choices
                    EventNetworking unsavedNetworking = currentUser.getEventNetworking();
                    // Copying the application's user removes the link that was just set, so the
                    // switch check treats that account as unlinked again.
                    currentUser = new User(ConferenceApplication.getInstance().getCurrentUser());
                    currentUser.setEventNetworking(unsavedNetworking);
                }
            }
        });
    }

    /**
     * Each result is passed to the Facebook, Twitter and LinkedIn handlers before the Instagram
     * check, so whichever login started the activity receives its result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_INSTAGRAM_PERMISSION:
                // A cancelled or failed Instagram login gives a result other than RESULT_OK and is
                // ignored without a message.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The profile comes back as a Parcelable extra from the Instagram login
                        // screen.
                        InstagramProfile instagramProfile = data.getParcelableExtra(InstagramWebViewActivity.EXTRA_INSTAGRAM_PROFILE);
                        Log.i(TAG, "Retrieved instagram profile: " + instagramProfile.toString());
                        Toast.makeText(mContext, "Link successful", Toast.LENGTH_SHORT).show();
                        // The Instagram username is the linked value the switch checks. The access
                        // token is kept in shared preferences, not on the user record.
                        currentUser.setInstagramUsername(instagramProfile.getUser().getUsername());
                        ConstantsHelper.setPrefsUserInstagramAccessToken(mContext, instagramProfile.getAccessToken());
                        updateUserSocialMediaFields();
                    } else {
                        Log.w(TAG, "Instagram profile data is null");
                        Toast.makeText(mContext, "Failed to link. Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }
}
