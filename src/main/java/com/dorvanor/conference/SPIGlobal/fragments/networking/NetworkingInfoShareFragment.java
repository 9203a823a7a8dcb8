/*
 * Lets the signed-in user choose which contact details and social accounts other event
 * participants may see, then saves that choice under the event's participant record. onCreateView
 * builds a local User from the application's current user, sets the switches from its networking
 * settings and attaches listeners that edit that User; nothing reaches the database until the save
 * menu item runs activateNetworking. Turning on a social switch for an account that is not yet
 * linked starts that service's login flow instead, and each flow ends in
 * updateUserSocialMediaFields, which writes the new account fields to the user record.
 * onActivityResult passes every result to the Facebook, Twitter and LinkedIn login handlers, so
 * the pending login callbacks can fire.
 */
package com.dorvanor.conference.SPIGlobal.fragments.networking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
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
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramProfile;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramWebViewActivity;
import com.dorvanor.conference.SPIGlobal.models.EventNetworking;
import com.dorvanor.conference.SPIGlobal.models.FacebookUser;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.socialmediamodels.LinkedInUserProfile;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONObject;

public class NetworkingInfoShareFragment extends ThemedFragment {
    public static final String TAG = NetworkingInfoShareFragment.class.getSimpleName();

    /**
     * Host activity, captured in onCreateView and null before it; the async database and login
     * callbacks use it to post UI work and to check for DashboardActivity.
     */
    private Activity mActivity;

    /**
     * Participants table of the current event; it stays null if the lookup in onCreateView throws,
     * and activateNetworking then only shows an error toast.
     */
    private DatabaseReference eventParticipantsDatabaseReference;

    /**
     * Facebook callback manager, created in setupSocialMediaVariables; onActivityResult feeds it
     * results so the login callback registered in linkFacebook runs.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * Twitter login button built in code and never added to the layout; the Twitter switch clicks
     * it to start login, and onActivityResult passes results to it.
     */
    private TwitterLoginButton mTwitterLoginButton;

    /**
     * Shown while activateNetworking writes, and dismissed when the write completes or when the
     * fragment stops.
     */
    private ProgressDialog progressDialog;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Email and contact number are kept so that at least one is on; the four social switches can
     * stay on only once the matching account field on currentUser is non-empty.
     */
    private SwitchCompat switchCompatEmail;
    private SwitchCompat switchCompatContactNumber;
    private SwitchCompat switchCompatFacebook;
    private SwitchCompat switchCompatTwitter;
    private SwitchCompat switchCompatLinkedIn;
    private SwitchCompat switchCompatInstagram;


    // Logged in user
    private User currentUser;

    /**
     * Request code for the Instagram web view activity, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_INSTAGRAM_PERMISSION = 1;

    /**
     * Takes no arguments, so the fragment gets no arguments Bundle and reads all its state from
     * the application.
     */
    public static NetworkingInfoShareFragment newInstance() {
        NetworkingInfoShareFragment fragment = new NetworkingInfoShareFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Order matters: views are found before setInitialSwitch uses them, and setInitialSwitch runs
     * before setListeners so its setChecked calls don't reach any listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_networking_info_share, container, false);

        // Without this, onCreateOptionsMenu is not called and the save item never appears, so
        // networking could not be activated.
        setHasOptionsMenu(true);

        mActivity = getActivity();

        coordinatorLayout = (CoordinatorLayout) view.
                findViewById(R.id.fragment_coordinator_layout);

        // Built once here and reused by every activateNetworking call.
        progressDialog = UiUtil.initializeProgressDialog(getContext(), "Activating Networking " +
                "Feature");

        // The switches edit this User and activateNetworking writes its networking settings; the
        // application's current user is updated only after a successful save or link.
        currentUser = new User(ConferenceApplication.getInstance().getCurrentUser());

        switchCompatEmail = (SwitchCompat) view.findViewById(R.id.switch_email);
        switchCompatContactNumber = (SwitchCompat) view.findViewById(R.id.switch_contact_number);
        switchCompatFacebook = (SwitchCompat) view.findViewById(R.id.switch_facebook);
        switchCompatTwitter = (SwitchCompat) view.findViewById(R.id.switch_twitter);
        switchCompatLinkedIn = (SwitchCompat) view.findViewById(R.id.switch_linked_in);
        switchCompatInstagram = (SwitchCompat) view.findViewById(R.id.switch_instagram);

        // The lookup can throw, for example when no event is set; the exception is only printed,
        // and the reference stays null.
        try {
            eventParticipantsDatabaseReference = DatabaseTablesHelper.
                    getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().
                            getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance()
                            .getEvent().getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set toolbar title
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string
                .label_networking), false);
        // setupSocialMediaVariables must run before any Twitter switch click or activity result,
        // since both use the objects it creates.
        setInitialSwitch();
        setListeners();
        setupSocialMediaVariables();

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismisses a dialog left open by a write that had not finished when the fragment stopped.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Email and contact number are always forced on, both in the model and in the UI. When
     * networking settings exist, the social switches copy the stored flags; for example, stored
     * Facebook true and the rest false turns on only Facebook beside email and contact number.
     * When none exist, a new EventNetworking is created and all four social switches start off.
     */
    private void setInitialSwitch() {
        if (currentUser.getEventNetworking() != null) {

            currentUser.getEventNetworking().setWillShowContactNumber(true);
            currentUser.getEventNetworking().setWillShowEmail(true);

            switchCompatEmail.setChecked(true);
            switchCompatContactNumber.setChecked(true);

            switchCompatInstagram.setChecked(currentUser.getEventNetworking().
                    getWillShowInstagram());
            switchCompatFacebook.setChecked(currentUser.getEventNetworking().
                    getWillShowFacebook());
            switchCompatTwitter.setChecked(currentUser.getEventNetworking().
                    getWillShowTwitter());
            switchCompatLinkedIn.setChecked(currentUser.getEventNetworking().
                    getWillShowLinkedIn());
        } else {

            if (currentUser.getEventNetworking() != null) {
                currentUser.getEventNetworking().setWillShowContactNumber(true);
                currentUser.getEventNetworking().setWillShowEmail(true);
            } else {
                // Creating the settings here means activateNetworking always has an
                // EventNetworking to serialize, even for a user who never saved networking.
                EventNetworking eventNetworking = new EventNetworking();
                currentUser.setEventNetworking(eventNetworking);
                currentUser.getEventNetworking().setWillShowEmail(true);
                currentUser.getEventNetworking().setWillShowContactNumber(true);
            }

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
     * Every listener creates an EventNetworking when the user has none, then writes only its own
     * flag; the social listeners write a flag only when that account is linked.
     */
    private void setListeners() {
        switchCompatEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (currentUser.getEventNetworking() != null) {
                    currentUser.getEventNetworking().setWillShowEmail(b);
                } else {
                    EventNetworking eventNetworking = new EventNetworking();
                    currentUser.setEventNetworking(eventNetworking);
                    currentUser.getEventNetworking().setWillShowEmail(b);
                }

                // Keeps at least one of email and contact number on. With contact number already
                // off, turning email off sets contact number back on, which fires its listener and
                // sets willShowContactNumber true again.
                if (!b && !switchCompatContactNumber.isChecked()) {
                    switchCompatContactNumber.setChecked(true);
                }
            }
        });
        switchCompatContactNumber.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (currentUser.getEventNetworking() != null) {
                            currentUser.getEventNetworking().setWillShowContactNumber(b);
                        } else {
                            EventNetworking eventNetworking = new EventNetworking();
                            currentUser.setEventNetworking(eventNetworking);
                            currentUser.getEventNetworking().setWillShowContactNumber(b);
                        }

                        // Mirror of the email rule: turning contact number off while email is off
                        // turns email back on through its own listener.
                        if (!b && !switchCompatEmail.isChecked()) {
                            switchCompatEmail.setChecked(true);
                        }
                    }
                });
        switchCompatLinkedIn.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // LinkedIn counts as linked only when linkedinId is non-null and
                        // non-empty, and only then is the flag written.
                        if (currentUser.getLinkedinId() != null &&
                                currentUser.getLinkedinId().length() > 0) {
                            if (currentUser.getEventNetworking() != null) {
                                currentUser.getEventNetworking().setWillShowLinkedIn(b);
                            } else {
                                EventNetworking eventNetworking = new EventNetworking();
                                currentUser.setEventNetworking(eventNetworking);
                                currentUser.getEventNetworking().setWillShowLinkedIn(b);
                            }
                        } else {
                            // Turning the switch on for an unlinked account flips it back off and
                            // starts linking. The setChecked(false) call re-enters this listener
                            // with b false and changes nothing. After a link succeeds the switch
                            // stays off, and the user turns it on again to set the flag.
                            if (b) {
                                compoundButton.setChecked(false);
                                linkLinkedIn();
                            }
                        }
                    }
                });
        switchCompatFacebook.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Facebook counts as linked when facebookId is non-empty; linkFacebook
                        // sets it on success.
                        if (currentUser.getFacebookId() != null &&
                                currentUser.getFacebookId().length() > 0) {
                            if (currentUser.getEventNetworking() != null) {
                                currentUser.getEventNetworking().setWillShowFacebook(b);
                            } else {
                                EventNetworking eventNetworking = new EventNetworking();
                                currentUser.setEventNetworking(eventNetworking);
                                currentUser.getEventNetworking().setWillShowFacebook(b);
                            }
                        } else {
                            if (b) {
                                compoundButton.setChecked(false);
                                linkFacebook();
                            }
                        }
                    }
                });
        switchCompatTwitter.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The Twitter screen name is what marks the account as linked; the login
                        // callback in setupSocialMediaVariables sets it.
                        if (currentUser.getTwitterScreenName() != null &&
                                currentUser.getTwitterScreenName().length() > 0) {
                            if (currentUser.getEventNetworking() != null) {
                                currentUser.getEventNetworking().setWillShowTwitter(b);
                            } else {
                                EventNetworking eventNetworking = new EventNetworking();
                                currentUser.setEventNetworking(eventNetworking);
                                currentUser.getEventNetworking().setWillShowTwitter(b);
                            }
                        } else {
                            if (b) {
                                compoundButton.setChecked(false);
                                // Clicking the off-screen login button starts Twitter
                                // authorization; its result comes back through onActivityResult to
                                // the callback set in setupSocialMediaVariables.
                                mTwitterLoginButton.callOnClick();
                            }
                        }
                    }
                });
        switchCompatInstagram.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The Instagram username marks the link; onActivityResult sets it after the web
                // view returns a profile.
                if (currentUser.getInstagramUsername() != null &&
                        currentUser.getInstagramUsername().length() > 0) {
                    if (currentUser.getEventNetworking() != null) {
                        currentUser.getEventNetworking().setWillShowInstagram(b);
                    } else {
                        EventNetworking eventNetworking = new EventNetworking();
                        currentUser.setEventNetworking(eventNetworking);
                        currentUser.getEventNetworking().setWillShowInstagram(b);
                    }
                } else {
                    if (b) {
                        compoundButton.setChecked(false);
                        linkInstagram();
                    }
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save item inflated here is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_save_networking, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns true only for the save item; any other item returns false, so other handlers can
     * still process it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.item_save_networking: {
                activateNetworking();

                result = true;
                break;
            }
            default: {
                Log.w(TAG, "No implementation yet for menu item: " + itemId);
            }
        }

        return result;
    }

    /**
     * Writes the local networking settings, as returned by toWriteNetworking, to the networking
     * child of this user's entry in the event participants table. setValue replaces whatever was
     * stored there. It relies on currentUser having an EventNetworking, which setInitialSwitch
     * ensures.
     */
    private void activateNetworking() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });

        // Null only when the lookup in onCreateView failed; the dialog is then closed and an error
        // toast shown.
        if (eventParticipantsDatabaseReference != null) {
            eventParticipantsDatabaseReference.child(ConferenceApplication.getInstance().
                    getFirebaseUser().getUid()).child("networking").setValue(currentUser.
                    getEventNetworking().toWriteNetworking()).addOnFailureListener(new
                    OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dismissal is wrapped so that an exception from it still lets the
                            // error toast show.
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            ToastUtil.makeToast(mActivity, "Error Occurred");
                        }
                    });

                    Log.e(TAG, "Logging write exception", e);
                }
            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            ToastUtil.makeToast(mActivity, "Successfully activated " +
                                    "networking");
                        }
                    });

                    // Update current user owner's networking model
                    ConferenceApplication.getInstance().getCurrentUser().setEventNetworking
                            (currentUser.getEventNetworking());

                    // Only DashboardActivity gets the points snackbar and the switch to the
                    // networking user list; in any other host the fragment stays on screen after
                    // the success toast.
                    if (mActivity instanceof DashboardActivity) {
                        NetworkingFragment networkingUserListFragment =
                                NetworkingFragment.newInstance();

                        ((DashboardActivity) mActivity).showSnackbar("You have earned 20 " +
                                "points!");

                        ((DashboardActivity) mActivity).changeFragment(networkingUserListFragment,
                                networkingUserListFragment.getTag(), false);
                    }
                }
            });
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ToastUtil.makeToast(mActivity, "Error Occurred");
                }
            });
        }
    }

    /**
     * Creates the Facebook callback manager and the Twitter login button, which the Twitter
     * switch, linkFacebook and onActivityResult all need.
     */
    private void setupSocialMediaVariables() {
        mFacebookCallbackManager = CallbackManager.Factory.create();

        // Set callback
        mTwitterLoginButton = new TwitterLoginButton(getContext());
        mTwitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.i(TAG, "Twitter login successful");

                // A success with no data is only logged, and the account stays unlinked.
                if (result.data != null) {
                    Log.i(TAG, "Received data:\n" + result.data.getUserName() + "\n"
                            + result.data.getUserId());

                    // The stored user name becomes the screen name that the Twitter switch checks
                    // to decide whether the account is linked.
                    currentUser.setTwitterScreenName(result.data.getUserName());

                    updateUserSocialMediaFields();
                } else {
                    Log.w(TAG, "Result data is null");
                }

                // The session is cleared after each success, so the app keeps only the screen name
                // and the next link starts a fresh login.
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, "Twitter login failed", exception);
            }
        });
    }

    /**
     * Starts a Facebook login asking only for public_profile, then registers the callback on the
     * shared callback manager; the login result reaches that callback through onActivityResult. On
     * success it fetches the user's own profile, stores its id as facebookId, writes the social
     * fields and logs out.
     */
    private void linkFacebook() {
        // Log in your user and set appropriate permissions.
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList
                ("public_profile"));

        LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "Facebook login successful: " + loginResult.getAccessToken().toString());

                /**
                 * Create a new request for Me API and make a request async.
                 * execute the GraphRequest
                 */
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            // Define a callback for the response
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // Handle the error if it exists
                                FacebookRequestError facebookRequestError = response.getError();
                                // On a Graph error only the code is logged; facebookId stays
                                // unset, so the Facebook switch will start linking again.
                                if (facebookRequestError != null) { // handle the error
                                    Log.e(TAG, "Error code received: " + facebookRequestError.getErrorCode());
                                } else {
                                    // get the results
                                    Gson gson = new GsonBuilder().setFieldNamingPolicy
                                            (FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                                    FacebookUser facebookUser = gson.fromJson(object.toString(),
                                            FacebookUser.class);
                                    Log.i(TAG, "Retrieved Facebook user: " + facebookUser.toString());
                                    currentUser.setFacebookId(facebookUser.getId());

                                    updateUserSocialMediaFields();

                                    // Logging out after reading the id leaves no Facebook session
                                    // open; the stored id alone marks the account as linked.
                                    LoginManager.getInstance().logOut();
                                }
                            }
                        });

                /**
                 * NOTE: Use a Bundle to specify the fields that we want returned.
                 */
                Bundle parameters = new Bundle();
                // Limits the response to the id, name and link fields, which is what FacebookUser
                // is parsed from.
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
     * The web view activity returns the profile as a result, which onActivityResult handles under
     * REQUEST_CODE_INSTAGRAM_PERMISSION.
     */
    private void linkInstagram() {
        Intent intent = InstagramWebViewActivity.newIntent(getContext());

        startActivityForResult(intent, REQUEST_CODE_INSTAGRAM_PERMISSION);
    }

    /**
     * Opens a LinkedIn session with the basic profile scope. On success it requests the signed-in
     * member's profile as JSON, and on HTTP 200 it stores the standard profile request URL as
     * linkedinId before writing the social fields. Auth or API errors are only logged.
     */
    private void linkLinkedIn() {
        LISessionManager.getInstance(FacebookSdk.getApplicationContext()).init(getActivity(),
                Scope.build(Scope.R_BASICPROFILE), new AuthListener() {
            @Override
            public void onAuthSuccess() {
                Log.i(TAG, "LinkedIn login successful");

                LISession session = LISessionManager.getInstance(FacebookSdk
                        .getApplicationContext()).getSession();
                // Only log whether a token is present, never the token itself
                Log.d(TAG, "Retrieved session with access token: "
                        + (session.getAccessToken() != null));

                APIHelper apiHelper = APIHelper.getInstance(FacebookSdk
                        .getApplicationContext());
                apiHelper.getRequest(getContext(), "https://api.linkedin" +
                        ".com/v1/people/~?format=json", new ApiListener() {
                    @Override
                    public void onApiSuccess(ApiResponse linkedInResponse) {
                        Log.i(TAG, "LinkedIn success response code: " +
                                linkedInResponse.getStatusCode());

                        Log.i(TAG, "LinkedIn response details: "
                                + linkedInResponse.getResponseDataAsString());

                        int statusCode = linkedInResponse.getStatusCode();

                        // Only HTTP 200 is parsed; any other status is logged, and the account
                        // stays unlinked.
                        switch (statusCode) {
                            case HttpURLConnection.HTTP_OK: {
                                JSONObject responseJSON = linkedInResponse.getResponseDataAsJson();

                                Gson gson = new Gson();
                                LinkedInUserProfile linkedInUserProfile = gson.fromJson
                                        (responseJSON.toString(), LinkedInUserProfile.class);
                                Log.d(TAG, "Retrieved LinkedIn User: " + linkedInUserProfile
                                        .toString());

                                // The profile URL is stored as linkedinId, and its non-empty value
                                // is what the LinkedIn switch treats as linked.
                                currentUser.setLinkedinId(linkedInUserProfile
                                        .getSiteStandardProfileRequest().getUrl());
                                updateUserSocialMediaFields();
                                break;
                            }
                            default: {
                                Log.w(TAG, "No implementaton for status code: " + statusCode);
                            }
                        }

                    }

                    @Override
                    public void onApiError(LIApiError LIApiError) {
                        Log.e(TAG, "Error with LinkedIn API request",
                                LIApiError);
                    }
                });
            }

            @Override
            public void onAuthError(LIAuthError error) {
                Log.e(TAG, "LinkedIn login error: " + error
                        .toString());
            }
        }, true);
    }

    /**
     * updateChildren writes just the social media fields, leaving the rest of the user record as
     * it is. On success a copy of the local User, with the application's networking settings,
     * becomes the application's current user. On failure the local User is rebuilt from the
     * application's copy, which drops the new link but keeps the unsaved switch changes.
     */
    private void updateUserSocialMediaFields() {
        Log.d(TAG, "Updated user: " + currentUser.toString());
        // Points at this user's own record, keyed by the signed-in user's uid.
        DatabaseReference userDatabaseReference = DatabaseTablesHelper.
                getUserDatabaseReference(ConferenceApplication.getInstance()
                        .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance()
                        .getFirebaseUser().getUid());
        userDatabaseReference.updateChildren(currentUser.toMapSocialMedia(),
                new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference
                            databaseReference) {
                        if (databaseError == null) {
                            Log.i(TAG, "Successfully updated social media fields");

                            User linkedUser = new User(currentUser);
                            // Networking is taken from the application's user, not the local one,
                            // so switch edits not yet saved by activateNetworking don't become the
                            // app's current state.
                            linkedUser.setEventNetworking(ConferenceApplication.getInstance()
                                    .getCurrentUser().getEventNetworking());
                            ConferenceApplication.getInstance().setCurrentUser(linkedUser);
                        } else {
                            Log.e(TAG, "Error in updating social media fields", databaseError
                                    .toException());

                            EventNetworking eventNetworking = currentUser.getEventNetworking();
                            // After a failure the local User goes back to the application's
                            // account fields. For example, a failed Facebook write leaves
                            // facebookId empty, so turning the Facebook switch on starts linking
                            // again.
                            currentUser = new User(ConferenceApplication.getInstance()
                                    .getCurrentUser());
                            currentUser.setEventNetworking(eventNetworking);
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "In onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to all three login handlers before the switch below, so a pending
        // Facebook, Twitter or LinkedIn callback runs whatever the request code.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
        LISessionManager.getInstance(FacebookSdk.getApplicationContext()).onActivityResult
                (getActivity(), requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_INSTAGRAM_PERMISSION: {
                // Only RESULT_OK is handled; a cancelled or failed web view result does nothing
                // and shows no message.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        InstagramProfile instagramProfile = data
                                .getParcelableExtra(InstagramWebViewActivity
                                        .EXTRA_INSTAGRAM_PROFILE);

                        Log.i(TAG, "Retrieved instagram profile: " + instagramProfile.toString());

                        Toast.makeText(getContext(), "Link successful", Toast.LENGTH_SHORT).show();

                        // The username marks the account as linked. The access token goes only to
                        // preferences through ConstantsHelper and is not part of the social fields
                        // written below.
                        currentUser.setInstagramUsername(instagramProfile.getUser().getUsername());
                        ConstantsHelper.setPrefsUserInstagramAccessToken(getContext(),
                                instagramProfile.getAccessToken());
                        updateUserSocialMediaFields();
                    } else {
                        // With no data nothing is written, and the user is asked to try again.
                        Log.w(TAG, "Instagram profile data is null");

                        Toast.makeText(getContext(), "Failed to link. " +
                                "Please try again later.", Toast
                                .LENGTH_SHORT).show();
                    }
                }

                break;
            }
        }
    }
}
