/*
 * Lets a signed-in attendee edit their profile (name, company, position and number fields, a
 * profile photo, topic keywords for the current event, four social account links and a points
 * notification switch), and also sign out or leave the event. onCreate builds the working User
 * from the application's current user, fills the views and wires the buttons; the link flows and
 * the unlink screen's result write into that User and then call updateSocialMediaDetails to redraw
 * the labels. Saving from the menu chains asynchronous steps: updateUserQuery writes the profile,
 * its success runs updateKeywords, and that success either closes the screen or calls uploadPhoto,
 * which closes it once the upload succeeds. Whether the upload step runs depends on
 * selectedImageBitmap and hasPhotoFromGallery, which the camera and gallery results set. A failure
 * at any step shows a message or logs, and leaves the screen open.
 */
package com.dorvanor.conference.SPIGlobal.activities.info;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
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
import com.dorvanor.conference.SPIGlobal.activities.profile.UnlinkSocialMediaActivity;
import com.dorvanor.conference.SPIGlobal.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.EventsListActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.SignInActivity;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.KeywordAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.CircleTransform;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.ExifUtil;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramProfile;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramWebViewActivity;
import com.dorvanor.conference.SPIGlobal.models.FacebookUser;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.socialmediamodels.LinkedInUserProfile;
import com.dorvanor.conference.SPIGlobal.themed.ThemedActivity;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;
import com.dorvanor.conference.SPIGlobal.views.NegativeCustomDialog;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Both confirmation dialogs report to this activity through onNegativePressed and
 * onPositivePressed, so the positive handler has to work out which of the two dialogs is currently
 * added.
 */
public class EditProfileActivity extends ThemedActivity implements NegativeCustomDialog.NegativeCustomDialogCallbacks {

    /**
     * Request codes 1 to 4 are matched in onActivityResult, which first hands every result to the
     * Facebook, Twitter and LinkedIn SDKs, so these values must stay distinct from each other.
     */
    public static final int REQUEST_CODE_TAKE_PROFILE_PICTURE = 1;
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 2;
    public static final int REQUEST_CODE_UNLINK = 3;
    /**
     * Intent extra key holding a boolean. When true, a finished save goes back with onBackPressed
     * instead of finishing with an intent naming ViewProfileActivity.
     */
    public static final String FROM_FRAGMENT = "from_fragment_object";
    private static final String TAG = EditProfileActivity.class.getSimpleName();
    private static final int REQUEST_CODE_INSTAGRAM_PERMISSION = 4;
    /**
     * Toolbar
     */
    private TextView mNormalToolbarTitleText;
    //---------------------------------------------------------
    /**
     * Layout
     */
    private ImageView mProfileImage;
    /**
     * Opens the bottom sheet built by setupChangeProfilePictureDialog, which offers a gallery pick
     * or a camera capture.
     */
    private Button mChangeProfileImageButton;
    private Button mSignOutButton;
    private Button mSwitchEventButton;
    //---------------------------------------------------------
    /**
     * User
     */
    private User user;
    //---------------------------------------------------------
    /**
     * Dialogs
     */
    private ProgressDialog mUpdatingProfileProgressDialog;
    /**
     * Cancelable bottom sheet holding the gallery and take-picture buttons; each button dismisses
     * it before checking its permission.
     */
    private BottomSheetDialog mChangeProfilePhotoBottomSheetDialog;
    /**
     * Both dialogs are created once in onCreate and reused. The isAdded check before show, and
     * again in onPositivePressed, tells which one is on screen.
     */
    private NegativeCustomDialog mSignOutDialog;
    private NegativeCustomDialog mSwitchEventDialog;
    private RecyclerView recyclerViewKeywords;
    /**
     * Holds fresh Keyword objects, one per event keyword, with the checked state taken from the
     * user's chosen keywords; keywordAdapter displays and edits this list.
     */
    private ArrayList<Keyword> keywordList;
    /**
     * Source for both getAllCheckedKeywords, which becomes the user's chosen keywords, and
     * getKeywords, whose full checked and unchecked list is written to event-user-keywords.
     */
    private KeywordAdapter keywordAdapter;
    private Context mContext;
    /**
     * Row holding switchCompatPoints; shown only when the leaderboard preference is enabled.
     */
    private View layoutPointsNotification;
    private SwitchCompat switchCompatPoints;
    //---------------------------------------------------------
    /**
     * Firebase
     */
    private DatabaseReference databaseReference;
    /**
     * Storage location that uploadPhoto writes the JPEG to. It stays null if the storage lookup in
     * onCreate throws.
     */
    private StorageReference profilePhotoReference;
    private EditText editTextFirstName;
    private EditText editTextLastName;
    private EditText editTextCompany;
    private EditText editTextNumber;
    private EditText editTextPosition;
    private LinearLayout layoutTopics;
    private TextView textViewFbDisplayName;
    private TextView textViewTwitterDisplayName;
    private TextView textViewLinkedInDisplayName;
    private TextView textViewDisplayNameInstagram;
    private Button buttonFbLink;
    private Button buttonTwitterLink;
    private Button buttonLinkedInLink;
    private Button buttonInstagramLink;
    private TextView textViewFBLabelLink;
    private TextView textViewTwitterLabelLink;
    private TextView textViewLinkedInLabelLink;
    private TextView textViewInstagramLabelLink;
    /**
     * Created in setupSocialMediaVariables. onActivityResult passes every result to it so the
     * Facebook login started in linkFacebook can complete.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * Created in code rather than found in the layout, and triggered only through callOnClick from
     * the Twitter link button.
     */
    private TwitterLoginButton mTwitterLoginButton;
    /**
     * Holds only a camera result; gallery results leave it null and live only in mProfileImage. A
     * non-null value here is one of the two signals that a photo upload is needed, and it is
     * recycled and cleared after a successful upload.
     */
    private Bitmap selectedImageBitmap;
    /**
     * Set from the FROM_FRAGMENT extra in onCreate and read only by dismissEditProfileActivity.
     */
    private boolean isFromFragment = false;
    /**
     * True after the gallery button and false after the take-picture button.
     * onRequestPermissionsResult reads it to resume the matching flow once a permission is
     * granted.
     */
    private boolean isCameraRoll;
    /**
     * True once a gallery image has been shown in mProfileImage. A gallery image never lands in
     * selectedImageBitmap, so this flag is what makes updateKeywords call uploadPhoto for it.
     * Decode failures and camera results reset it to false.
     */
    private boolean hasPhotoFromGallery = false;

    /**
     * This method sets up the new intent
     * @param context - used to start the activity
     * @return - the intent to start the activity
     */
    public static Intent newIntent(Context context) {
        // The intent carries no FROM_FRAGMENT extra, so isFromFragment stays false and a
        // successful save finishes with RESULT_OK and the ViewProfileActivity intent.
        return new Intent(context, EditProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Extras are read only when present. Without the flag, isFromFragment keeps its default of
        // false.
        if (getIntent().getExtras() != null) {
            isFromFragment = getIntent().getExtras().getBoolean(FROM_FRAGMENT, false);
        }
        mContext = this;

        // Both lookups share one try block. If either throws, any reference not yet assigned stays
        // null; updateUserQuery checks databaseReference and skips the save when it is null.
        try {
            profilePhotoReference = StorageHelper.getStorageRefWriteForUserProfile(ConferenceApplication.getInstance().getRootFirebaseStorage());
            databaseReference = DatabaseTablesHelper.getUserDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getFirebaseUser().getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a current user, user stays null: the fields are left as inflated, all four
        // accounts show as unlinked, and choosing save shows an error and finishes.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getCurrentUser() != null) {
            // Edits on this screen go into this User. The application's current user is replaced
            // with it through setCurrentUser only after the keyword write succeeds, and again
            // after a photo upload succeeds.
            user = new User(ConferenceApplication.getInstance().getCurrentUser());
        }

        // Shown by the sign-out button. A positive answer reaches onPositivePressed, which removes
        // the device's push token and logs out.
        mSignOutDialog =
                NegativeCustomDialog.newInstance(getString(R.string.label_sign_out),
                        getString(R.string.body_sign_out_dialog),
                        getString(R.string.label_cancel),
                        getString(R.string.label_sign_out));

        mSwitchEventDialog =
                NegativeCustomDialog.newInstance("Switch Event",
                        "Warning this will exit the current event you're viewing",
                        getString(R.string.label_cancel),
                        "Exit");

        //Initializing data elements
        mToolbar = SystemUtils.setupToolbar(this, true);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_close_primary_24dp));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overrides any result set earlier, so leaving through the close icon reports
                // RESULT_CANCELED even after a profile write has set RESULT_OK.
                setResult(Activity.RESULT_CANCELED);
                onBackPressed();
            }
        });

        mSwitchEventButton = (Button) findViewById(R.id.button_switch_event);

        // The single-event preference hides the switch-event button; otherwise it is shown.
        if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
            mSwitchEventButton.setVisibility(View.GONE);
        } else {
            mSwitchEventButton.setVisibility(View.VISIBLE);
        }
        mSwitchEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isAdded check keeps a second tap from adding the same dialog fragment while
                // it is already showing. Any exception from show is only printed.
                if (!mSwitchEventDialog.isAdded()) {
                    try {
                        mSwitchEventDialog.show(getSupportFragmentManager(), mSwitchEventDialog.getTag());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mSignOutButton = (Button) findViewById(R.id.button_sign_out);
        mSignOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSignOutDialog.isAdded()) {
                    try {
                        mSignOutDialog.show(getSupportFragmentManager(), mSignOutDialog.getTag());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        layoutTopics = (LinearLayout) findViewById(R.id.layout_interested_topics);
        keywordList = ConferenceApplication.getInstance().getEvent().getEventKeywords();
        if (keywordList != null && keywordList.size() > 0) {
            layoutTopics.setVisibility(View.VISIBLE);
        } else {
            layoutTopics.setVisibility(View.GONE);
        }

        // Shown when a save starts, and dismissed by whichever step of the save chain ends it.
        mUpdatingProfileProgressDialog =
                UiUtil.initializeProgressDialog(mContext, getString(R.string.prompt_updating_profile));

        // Must run before the change-photo button can be tapped, because that button's listener
        // shows the dialog built here.
        setupChangeProfilePictureDialog();

        mProfileImage = (ImageView) findViewById(R.id.image_profile_photo);

        mChangeProfileImageButton = (Button) findViewById(R.id.button_change_profile_photo);
        mChangeProfileImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChangeProfilePhotoBottomSheetDialog.show();
            }
        });

        editTextFirstName = (EditText) findViewById(R.id.edit_text_first_name);
        editTextLastName = (EditText) findViewById(R.id.edit_text_last_name);
        editTextCompany = (EditText) findViewById(R.id.edit_text_company);
        editTextNumber = (EditText) findViewById(R.id.edit_text_mobile_number);
        editTextPosition = (EditText) findViewById(R.id.edit_text_position);

        // Each account has a label, a display name and a button. updateSocialMediaDetails sets the
        // label's icon and color and the name's visibility from the fields in user.
        textViewFBLabelLink = (TextView) findViewById(R.id.textview_label_fb);
        textViewTwitterLabelLink = (TextView) findViewById(R.id.textview_label_twitter);
        textViewLinkedInLabelLink = (TextView) findViewById(R.id.textview_label_linked_in);
        textViewInstagramLabelLink = (TextView) findViewById(R.id.textview_label_instagram);

        textViewFbDisplayName = (TextView) findViewById(R.id.textview_display_name_fb);
        textViewTwitterDisplayName = (TextView) findViewById(R.id.textview_display_name_twitter);
        textViewLinkedInDisplayName = (TextView) findViewById(R.id.textview_display_name_linked_in);
        textViewDisplayNameInstagram = (TextView) findViewById(R.id.textview_display_name_instagram);

        buttonFbLink = (Button) findViewById(R.id.button_change_fb_link);
        buttonFbLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An account counts as linked when its id is non-null and non-empty. An empty id
                // opens the link flow, and a present id opens the unlink screen.
                if ( user == null || user.getFacebookId() == null || user.getFacebookId().length() <= 0) {
                    linkFacebook();
                } else {
                    // The unlink screen receives the account as social_code. When it returns
                    // RESULT_OK it sends back an unlink extra that onActivityResult uses to clear
                    // the matching field in user.
                    Intent intent = new Intent(mContext, UnlinkSocialMediaActivity.class);
                    intent.putExtra("social_code", UnlinkSocialMediaActivity.FB_LINK);
                    startActivityForResult(intent, REQUEST_CODE_UNLINK);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                }
            }
        });

        buttonTwitterLink = (Button) findViewById(R.id.button_change_twitter_link);
        buttonTwitterLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty screen name marks Twitter as linked. The hidden login button is
                // created in setupSocialMediaVariables at the end of onCreate, so it exists by the
                // time a tap reaches here.
                if (user == null || user.getTwitterScreenName() == null || user.getTwitterScreenName().length() <= 0) {
                    mTwitterLoginButton.callOnClick();
                } else {
                    Intent intent = new Intent(mContext, UnlinkSocialMediaActivity.class);
                    intent.putExtra("social_code", UnlinkSocialMediaActivity.TWITTER_LINK);
                    startActivityForResult(intent, REQUEST_CODE_UNLINK);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                }
            }
        });

        buttonLinkedInLink = (Button) findViewById(R.id.button_change_linkedin_link);
        buttonLinkedInLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LinkedIn counts as linked when the stored id is non-empty; linkLinkedIn sets
                // that id to a profile URL.
                if (user == null || user.getLinkedinId() == null || user.getLinkedinId().length() <= 0) {
                    linkLinkedIn();
                } else {
                    Intent intent = new Intent(mContext, UnlinkSocialMediaActivity.class);
                    intent.putExtra("social_code", UnlinkSocialMediaActivity.LINKED_IN_LINK);
                    startActivityForResult(intent, REQUEST_CODE_UNLINK);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                }
            }
        });

        buttonInstagramLink = (Button) findViewById(R.id.button_change_instagram_link);
        buttonInstagramLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Instagram counts as linked by a non-empty username. Linking goes through a web
                // view activity whose result arrives in onActivityResult.
                if (user == null || user.getInstagramUsername() == null || user.getInstagramUsername().length() <= 0) {
                    linkInstagram();
                } else {
                    Intent intent = new Intent(mContext, UnlinkSocialMediaActivity.class);
                    intent.putExtra("social_code", UnlinkSocialMediaActivity.INSTAGRAM_IN_LINK);
                    startActivityForResult(intent, REQUEST_CODE_UNLINK);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                }
            }
        });
        recyclerViewKeywords = (RecyclerView) findViewById(R.id.recycler_view_topics);
        recyclerViewKeywords.setLayoutManager(new LinearLayoutManager(mContext));
        if (ConferenceApplication.getInstance() != null &&
                ConferenceApplication.getInstance().getEvent() != null &&
                ConferenceApplication.getInstance().getEvent().getEventKeywords() != null) {
            // This copies the list. The loop below puts a copy of each Keyword in it, so checks
            // made here leave the event's own Keyword instances as they are.
            keywordList = new ArrayList<>(ConferenceApplication.getInstance().getEvent().getEventKeywords());
        } else {
            // A missing event or keyword list gives an empty list, so the adapter shows no topics
            // and the topics layout is hidden further down.
            keywordList = new ArrayList<>();
        }
        // For each event keyword, the checked state comes from the first chosen keyword of the
        // user with the same id. Event keywords the user never chose are shown unchecked.
        // Chosen keywords that are no longer in the event are dropped from the display.
        for (int i = 0; i < keywordList.size(); i++) {
            boolean checked = false;
            if (user != null && user.getChosenKeywords() != null) {
                // Worked example: event keywords A, B, C and chosen keywords B (checked) and X
                // give A unchecked, B checked and C unchecked, and X is not shown.
                for (Keyword k : user.getChosenKeywords()) {
                    if (keywordList.get(i).getKeywordId().equals(k.getKeywordId())) {
                        checked = k.isChecked();
                        break;
                    }
                }
            }
            keywordList.set(i, new Keyword(keywordList.get(i).getKeywordId(), keywordList.get(i).getName()));
            keywordList.get(i).setChecked(checked);
        }
        layoutTopics = (LinearLayout) findViewById(R.id.layout_interested_topics);
        keywordAdapter = new KeywordAdapter(mContext, keywordList, true);
        recyclerViewKeywords.setAdapter(keywordAdapter);
        switchCompatPoints = (SwitchCompat) findViewById(R.id.switch_points);
        // Starts from the stored preference. The new state is saved only when the save menu item
        // is chosen, not when the switch is toggled.
        switchCompatPoints.setChecked(ConstantsHelper.isPrefsPointsNotificationOn(mContext));
        layoutPointsNotification = findViewById(R.id.layout_points_notification);

        if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) {
            layoutPointsNotification.setVisibility(View.VISIBLE);
        } else {
            layoutPointsNotification.setVisibility(View.GONE);
        }

        // Topics are hidden when the event's keyword list is null or empty. If the application
        // instance or the event is null, the else branch shows the layout with an empty list.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null &&
                ((ConferenceApplication.getInstance().getEvent().getEventKeywords() != null &&
                        ConferenceApplication.getInstance().getEvent().getEventKeywords().size() <= 0) ||
                        ConferenceApplication.getInstance().getEvent().getEventKeywords() == null)) {
            layoutTopics.setVisibility(View.GONE);
        } else {
            layoutTopics.setVisibility(View.VISIBLE);
        }

        // setupSocialMediaVariables creates mFacebookCallbackManager and mTwitterLoginButton,
        // which onActivityResult uses on every result. It runs here in onCreate, before any
        // activity can be started from this screen.
        setDetails();
        updateSocialMediaDetails();
        setupSocialMediaVariables();

    }

    /**
     * Copies user into the photo and text fields; with no user, the fields are left as inflated.
     * The photo is loaded only when an image URL is stored, using the profile placeholder and the
     * user's image orientation.
     */
    private void setDetails() {
        if (user != null) {
            if (user.getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext,
                        user.getImageUrl(),
                        R.drawable.img_placeholder_profile_photo_large,
                        mProfileImage, Integer.valueOf(user.getImageOrientation()));
            }
            editTextFirstName.setText(user.getFirstName());
            editTextLastName.setText(user.getLastName());
            editTextCompany.setText(user.getCompany());
            editTextNumber.setText(user.getContactNumber());
            editTextPosition.setText(user.getPosition());
        }
    }

    /**
     * Redraws the label, icon and display name of all four accounts from user. It is called at
     * startup and after each link or unlink changes user. Each account uses the same null-or-empty
     * test as its button, so the label and the button's action agree. Facebook and LinkedIn show
     * the user's own first and last name, Twitter shows the screen name through the format_twitter
     * string, and Instagram shows the username.
     */
    private void updateSocialMediaDetails() {
        if (user == null || user.getFacebookId() == null || user.getFacebookId().length() <= 0) {

            textViewFBLabelLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_facebook_unlink_small, 0, 0, 0);
            textViewFBLabelLink.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditTextHintTextColor));

            // An unlinked account shows the hint-colored unlink icon and hides its display name. A
            // linked account shows the icon tinted with the event's primary color and its name.
            textViewFbDisplayName.setVisibility(View.GONE);
        } else {

            // The linked icon and label text take the event's primary color from the inherited
            // mThemeUtil.
            ThemeUtil.tintTextViewDrawableLeft(mContext, textViewFBLabelLink, R.drawable.ic_facebook_linked_small, mThemeUtil.getPrefsEventPrimaryColor());
            textViewFBLabelLink.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());

            textViewFbDisplayName.setVisibility(View.VISIBLE);
            textViewFbDisplayName.setText(user.getFirstName() + " " + user.getLastName());
        }

        if (user == null || user.getTwitterScreenName() == null || user.getTwitterScreenName().length() <= 0) {

            textViewTwitterLabelLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_twitter_unlink_small, 0, 0, 0);
            textViewTwitterLabelLink.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditTextHintTextColor));

            textViewTwitterDisplayName.setVisibility(View.GONE);
        } else {

            ThemeUtil.tintTextViewDrawableLeft(mContext, textViewTwitterLabelLink, R.drawable.ic_twitter_linked_small, mThemeUtil.getPrefsEventPrimaryColor());
            textViewTwitterLabelLink.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());

            textViewTwitterDisplayName.setVisibility(View.VISIBLE);
            textViewTwitterDisplayName.setText(String.format(Locale.getDefault(),
                    getString(R.string.format_twitter),
                    user.getTwitterScreenName()));
        }

        if (user == null || user.getLinkedinId() == null || user.getLinkedinId().length() <= 0) {

            textViewLinkedInLabelLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_linkedin_unlink_small, 0, 0, 0);
            textViewLinkedInLabelLink.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditTextHintTextColor));

            textViewLinkedInDisplayName.setVisibility(View.GONE);

        } else {

            ThemeUtil.tintTextViewDrawableLeft(mContext, textViewLinkedInLabelLink, R.drawable.ic_linkedin_linked_small, mThemeUtil.getPrefsEventPrimaryColor());
            textViewLinkedInLabelLink.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());

            textViewLinkedInDisplayName.setVisibility(View.VISIBLE);
            textViewLinkedInDisplayName.setText(user.getFirstName() + " " + user.getLastName());
        }

        if (user == null || user.getInstagramUsername() == null || user.getInstagramUsername().length() <= 0) {

            textViewInstagramLabelLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_instagram_unlink_small, 0, 0, 0);
            textViewInstagramLabelLink.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditTextHintTextColor));

            textViewDisplayNameInstagram.setVisibility(View.GONE);
        } else {

            ThemeUtil.tintTextViewDrawableLeft(mContext, textViewInstagramLabelLink, R.drawable.ic_instagram_linked_small, mThemeUtil.getPrefsEventPrimaryColor());
            textViewInstagramLabelLink.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());

            textViewDisplayNameInstagram.setVisibility(View.VISIBLE);
            textViewDisplayNameInstagram.setText(user.getInstagramUsername());
        }
    }

    /**
     * The slide-down animation runs after super, covering the back key, the close icon and
     * dismissEditProfileActivity when the screen was opened from a fragment.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnimationUtil.slideToBottomTransition(EditProfileActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_update_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.item_update_profile:
                Log.i(TAG, "User updated profile");
                // Saving needs a user. Without one there is nothing to write, so the screen shows
                // an error and finishes.
                if (user != null) {
                    updateUserQuery();
                } else {
                    ToastUtil.makeToast(mContext, "Sorry! Something went wrong please try again!");
                    this.finish();
                }
                // Runs whether or not a save starts, and before the asynchronous writes finish, so
                // the switch state is stored even if the profile save later fails.
                ConstantsHelper.setPrefsPointsNotification(mContext, switchCompatPoints.isChecked());
                return true;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + itemId);
                return false;
        }
    }

    /**
     * Cancel on either dialog needs no action here.
     */
    @Override
    public void onNegativePressed() {

    }

    /**
     * The dialog whose isAdded is true decides the action, and the sign-out dialog is checked
     * first. Switching event clears the stored event id and activity area URI and opens the events
     * list. Any exception, such as a null Firebase user, falls back to logging out and opening
     * sign-in.
     */
    @Override
    public void onPositivePressed() {
        try {
            if (mSignOutDialog != null && mSignOutDialog.isAdded()) {
                String userUID = ConferenceApplication.getInstance().getFirebaseUser().getUid();
                deletePushNotifTokenFromFirebase(userUID);
            } else if (mSwitchEventDialog != null && mSwitchEventDialog.isAdded()) {
                // This activity is not finished here; the events list is started on top of it.
                ConstantsHelper.removeEventId();
                ConstantsHelper.removeActivityAreaUri();
                Intent intent = EventsListActivity.newIntent(mContext);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ConferenceApplication.getInstance().logout(mContext);
            Intent intent = SignInActivity.newIntent(mContext);
            startActivity(intent);
        }
    }

    /**
     * Removes this device's entry under user-company-registration-tokens/<uid>/<fixed child key>,
     * then logs out and opens sign-in. The logout does not wait for the delete to complete. The
     * device key is the hardware serial. When the serial is null, the literal text "null" or
     * Build.UNKNOWN, ANDROID_ID is used instead, so the key must match whatever was used when the
     * token was stored.
     */
    public void deletePushNotifTokenFromFirebase(String userUID) {
        // From Android O the serial comes from Build.getSerial, which needs READ_PHONE_STATE.
        // Without that permission no entry is removed, but logout and the sign-in screen still
        // follow.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PermissionUtil readPhoneStatePermissionUtil = new PermissionUtil(EditProfileActivity.this,
                    Manifest.permission.READ_PHONE_STATE);
            if (readPhoneStatePermissionUtil.isPermissionGranted()) {
                String userDeviceId = Build.getSerial();
                if (userDeviceId != null && !userDeviceId.equals("null") && !Build.UNKNOWN.equals(userDeviceId)) {
                    // Writing null removes the node at this path in the Realtime Database. The
                    // write is queued and not awaited before the logout below.
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").
                            child(userUID).
                            child("qcpEmxseU0fhJmNFElUKKdg0IB92").child(userDeviceId).setValue(null);
                } else {
                    // ANDROID_ID takes the place of a serial that is null, the text "null" or
                    // Build.UNKNOWN.
                    userDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").
                            child(userUID).
                            child("qcpEmxseU0fhJmNFElUKKdg0IB92").child(userDeviceId).setValue(null);
                }

            }
            ConferenceApplication.getInstance().logout(mContext);
            Intent intent = SignInActivity.newIntent(mContext);
            startActivity(intent);
        } else{
            // Before O the serial is read from the Build.SERIAL field, with no permission check.
            String userDeviceId = Build.SERIAL;
            if (userDeviceId != null && !userDeviceId.equals("null") && !Build.UNKNOWN.equals(userDeviceId)) {
                FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").
                        child(userUID).
                        child("qcpEmxseU0fhJmNFElUKKdg0IB92").child(userDeviceId).setValue(null);
            } else {
                userDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").
                        child(userUID).
                        child("qcpEmxseU0fhJmNFElUKKdg0IB92").child(userDeviceId).setValue(null);
            }

            ConferenceApplication.getInstance().logout(mContext);
            Intent intent = SignInActivity.newIntent(mContext);
            startActivity(intent);
        }
    }

    /**
     * Every result goes first to the Facebook callback manager, the Twitter button and the
     * LinkedIn session manager, because the login flows started by linkFacebook, the Twitter
     * button and linkLinkedIn complete through these calls. Only RESULT_OK results reach the local
     * switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                // The camera returns its bitmap in the data extra, and it becomes
                // selectedImageBitmap, which later triggers the upload. Any earlier bitmap is
                // recycled first. hasPhotoFromGallery is cleared because the bitmap itself now
                // marks the new photo.
                case REQUEST_CODE_TAKE_PROFILE_PICTURE:
                    try {
                        hasPhotoFromGallery = false;
                        Bundle extras = data.getExtras();
                        if (selectedImageBitmap != null) {
                            selectedImageBitmap.recycle();
                            selectedImageBitmap = null;
                        }
                        selectedImageBitmap = (Bitmap) extras.get("data");
                        UiUtil.loadImageCircle(mContext, selectedImageBitmap, R.drawable.img_placeholder_profile_photo_large, mProfileImage);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        hasPhotoFromGallery = false;
                        ToastUtil.makeToast(mContext, "Sorry, an out of memory error has occurred");
                    }
                    break;
                // A gallery pick is decoded and shown in mProfileImage but not kept.
                // selectedImageBitmap is recycled and set to null, and uploadPhoto later takes the
                // picture from the view's drawing cache instead.
                case REQUEST_CODE_READ_EXTERNAL_STORAGE:
                    try {
                        Uri mediaUri = data.getData();
                        InputStream fileStream = null;
                        // openInputStream throws FileNotFoundException when the URI cannot be
                        // opened; the outer catch handles that.
                        fileStream = getContentResolver().openInputStream(mediaUri);
                        getContentResolver();
                        try {
                            if (mediaUri.toString().contains("files")) {
                                hasPhotoFromGallery = true;
                                Log.e(TAG, "Loading image from file");
                                if (selectedImageBitmap != null) {
                                    selectedImageBitmap.recycle();
                                    selectedImageBitmap = null;
                                }
                                File file = new File(mediaUri.getPath());
                                UiUtil.loadImageCircle(mContext,
                                        ExifUtil.rotateBitmap(mContext, Uri.fromFile(file), BitmapFactory.decodeFile(file.getPath())),
                                        R.drawable.img_placeholder_profile_photo_large, mProfileImage);
                            } else {
                                hasPhotoFromGallery = true;
                                Log.e(TAG, "Attached photo");
                                if (selectedImageBitmap != null) {
                                    selectedImageBitmap.recycle();
                                    selectedImageBitmap = null;
                                }
                                UiUtil.loadImageCircle(mContext,
                                        ExifUtil.rotateBitmap(mContext, mediaUri, BitmapFactory.decodeStream(fileStream)),
                                        R.drawable.img_placeholder_profile_photo_large, mProfileImage);
                            }
                        } catch (OutOfMemoryError e) {
                            // An out-of-memory error while decoding clears hasPhotoFromGallery.
                            // selectedImageBitmap was already set to null, so the next save does
                            // not upload for this pick.
                            e.printStackTrace();
                            hasPhotoFromGallery = false;
                            ToastUtil.makeToast(mContext, "Sorry, an out of memory error has occurred");
                        } finally {
                            // The stream is closed here for both branches, although the file
                            // branch decodes from the path rather than the stream.
                            if (fileStream != null) {
                                try {
                                    fileStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // The URI could not be opened. Nothing is displayed and no upload is
                        // flagged.
                        hasPhotoFromGallery = false;
                        Log.e(TAG, "Error in retrieving photo", e);
                    }
                    break;
                case REQUEST_CODE_UNLINK:
                    // A null data intent skips both the field change and the label refresh.
                    if (data != null) {
                        // An empty string marks an account as unlinked. A missing extra (-1) clears
                        // nothing, but the labels are still refreshed.
                        int code = data.getIntExtra("unlink", -1);
                        if (user != null) {
                            switch (code) {
                                case UnlinkSocialMediaActivity.FB_LINK:
                                    user.setFacebookId("");
                                    break;
                                case UnlinkSocialMediaActivity.TWITTER_LINK:
                                    user.setTwitterScreenName("");
                                    break;
                                case UnlinkSocialMediaActivity.LINKED_IN_LINK:
                                    user.setLinkedinId("");
                                    break;
                                case UnlinkSocialMediaActivity.INSTAGRAM_IN_LINK:
                                    user.setInstagramUsername("");
                                    break;
                            }
                        }
                        updateSocialMediaDetails();
                    }
                    break;

                case REQUEST_CODE_INSTAGRAM_PERMISSION:
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            // The web view activity returns an InstagramProfile parcelable. Its
                            // username marks Instagram as linked in user, and its access token is
                            // saved in preferences.
                            InstagramProfile instagramProfile =
                                    data.getParcelableExtra(InstagramWebViewActivity.EXTRA_INSTAGRAM_PROFILE);
                            Log.i(TAG, "Retrieved instagram profile: " + instagramProfile.toString());
                            Toast.makeText(mContext, "Link successful", Toast.LENGTH_SHORT).show();
                            user.setInstagramUsername(instagramProfile.getUser().getUsername());
                            ConstantsHelper.setPrefsUserInstagramAccessToken(mContext, instagramProfile.getAccessToken());
                            updateSocialMediaDetails();
                        } else {
                            Log.w(TAG, "Instagram profile data is null");
                            Toast.makeText(mContext, "Failed to link. Please try again later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        } else {
            Log.w(TAG, "User cancelled request");
        }
    }

    public void loadImage(final Context context, Bitmap image, ImageView imageView) {
        Log.e(TAG, "Loading Photo");
        // The bitmap is saved under a URI so Picasso can load it with a circle crop. That saved
        // URI is removed only after loading succeeds; on failure it is left in place.
        final Uri uri = UiUtil.getImageUri(context, image);
        ConferenceApplication.sPicasso.load(uri)
                .transform(new CircleTransform())
                .placeholder(R.drawable.img_placeholder_profile_photo_large)
                .fit()
                .into(imageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                Log.d(TAG, "Image loading successful");
                                UiUtil.removeSaveUri(context, uri);
                            }

                            @Override
                            public void onError() {
                                Log.d(TAG, "Image loading failed");
                            }
                        }
                );
    }

    /**
     * This method uploads the user profile photo to firebase storage
     */
    private void uploadPhoto() {
        try {
            // Both branches upload JPEG bytes at quality 100 to profilePhotoReference with this
            // content type, replacing whatever that reference already holds.
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("image/jpeg")
                    .build();

//The data used to read the picture
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

//Uploading the selected Bitmap
            //If there was no new picture taken/selected by user
            if (selectedImageBitmap == null || selectedImageBitmap.isRecycled()) {
                if (selectedImageBitmap != null) {
                    selectedImageBitmap = null;
                }
                // The drawing cache is built only when none exists yet.
                if (mProfileImage.getDrawingCache() == null) {
                    mProfileImage.buildDrawingCache();
                }
                mProfileImage.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] data = baos.toByteArray();
                UploadTask uploadTask = profilePhotoReference.putBytes(data, metadata);

                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // The cache is destroyed on failure, so a retry builds it again from the
                        // view.
                        mProfileImage.destroyDrawingCache();
                        Log.e("Upload", "Upload Failure", exception);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The profile fields and keywords were already saved before
                                    // this step, so the screen stays open and saving again retries
                                    // the upload.
                                    UiUtil.showToastMessage(mContext, "Sorry, your profile photo failed to upload, please try again");
                                    mUpdatingProfileProgressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        if (selectedImageBitmap != null) {
                            selectedImageBitmap.recycle();
                        }
                        selectedImageBitmap = null;
                        try {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        UiUtil.showToastMessage(mContext, "Update Successful!");
                                        mUpdatingProfileProgressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (user != null) {
                            // The download URL from the snapshot becomes the user's image URL
                            // before the user is stored as the application's current user, so that
                            // user carries the new photo's URL.
                            user.setImageUrl(taskSnapshot.getDownloadUrl());
                            if (ConferenceApplication.getInstance() != null) {
                                ConferenceApplication.getInstance().setCurrentUser(user);
                            }
                        }

                        // The screen closes only after a successful upload.
                        dismissEditProfileActivity();
                    }
                });
            } else {
                //There is a new picture taken/selected by user
                selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // A camera bitmap is compressed directly, without the drawing cache.
                byte[] data = baos.toByteArray();
                UploadTask uploadTask = profilePhotoReference.putBytes(data, metadata);

                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Log.e("Upload", "Upload Failure");
                        exception.printStackTrace();
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UiUtil.showToastMessage(mContext, "Sorry, your profile photo failed to upload, please try again");
                                    mUpdatingProfileProgressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // Success recycles the bitmap and clears the field, then sets the image
                        // URL, stores the user and closes the screen, as the other branch does.
                        if (selectedImageBitmap != null) {
                            selectedImageBitmap.recycle();
                        }
                        selectedImageBitmap = null;
                        Log.e("Upload", "Upload Success");
                        if (user != null) {
                            user.setImageUrl(taskSnapshot.getDownloadUrl());
                            if (ConferenceApplication.getInstance() != null) {
                                ConferenceApplication.getInstance().setCurrentUser(user);
                            }
                        }
                        dismissEditProfileActivity();
                    }
                });
            }
        } catch (OutOfMemoryError e) {
            // An out-of-memory error while compressing is caught here. No upload starts and the
            // screen stays open.
            Log.e("OOM", "OOM HAS OCCURRED", e);
            ToastUtil.makeToast(mContext, "OOM Error Occurred please upload a lower resolution photo");
        }

    }

    /**
     * This method sets up the dialog for photo taking/selection
     */
    private void setupChangeProfilePictureDialog() {
        mChangeProfilePhotoBottomSheetDialog = new BottomSheetDialog(mContext);
        mChangeProfilePhotoBottomSheetDialog.setCancelable(true);
        View view = LayoutInflater
                .from(mContext)
                .inflate(R.layout.dialog_change_profile_photo, null, false);

        Button galleryButton = (Button) view.findViewById(R.id.button_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the permission check, so onRequestPermissionsResult opens the gallery
                // picker if the permission is granted later.
                isCameraRoll = true;
                mChangeProfilePhotoBottomSheetDialog.dismiss();
                PermissionUtil readExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
                // Without the read permission, this tap starts nothing.
                if (readExternalStoragePermissionUtil.isPermissionGranted()) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                }
            }
        });

        Button takePictureButton = (Button) view.findViewById(R.id.button_take_picture);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set to false so that a later permission grant resumes the camera flow.
                isCameraRoll = false;
                mChangeProfilePhotoBottomSheetDialog.dismiss();
                PermissionUtil cameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                if (cameraPermissionUtil.isPermissionGranted()) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // If no installed app can handle the capture intent, nothing starts.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                    }
                }
            }
        });

        mChangeProfilePhotoBottomSheetDialog.setContentView(view);
    }

    /**
     * This method updates the user rows with the updated data
     */
    private void updateUserQuery() {
        String firstName = editTextFirstName.getText().toString();
        String lastName = editTextLastName.getText().toString();
        String company = editTextCompany.getText().toString();
        String position = editTextPosition.getText().toString();

        String contactNumber = editTextNumber.getText().toString();

        // Blank fields leave the value in user unchanged, so a field cannot be cleared from this
        // screen. Example: erasing the company and saving keeps the old company in user and in the
        // written map.
        if (!TextUtils.isEmpty(firstName)) {
            user.setFirstName(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            user.setLastName(lastName);
        }
        if (!TextUtils.isEmpty(contactNumber)) {
            user.setContactNumber(contactNumber);
        }
        if (!TextUtils.isEmpty(company)) {
            user.setCompany(company);
        }
        if (!TextUtils.isEmpty(position)) {
            user.setPosition(position);
        }

        // Only the checked keywords are the user's chosen topics.
        user.setChosenKeywords(keywordAdapter.getAllCheckedKeywords());

//Updating the user database table
        if (databaseReference != null) {
//Updating the progress dialog
            mUpdatingProfileProgressDialog.show();
            // Writes the map from user.toEditProfile to the user's node; only the keys in that map
            // change. On success the result becomes RESULT_OK and updateKeywords continues the
            // chain. On error a network message is shown and the screen stays open. When
            // databaseReference is null, none of this runs and no message appears.
            databaseReference.updateChildren(user.toEditProfile(), new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        Log.i(TAG, "Successfully updated user details");
                        setResult(Activity.RESULT_OK);

                        updateKeywords();
                    } else {
                        Log.e(TAG, "Error in updating user", databaseError.toException());
                        try {
                            UiUtil.showToastMessage(mContext, getString(R.string.message_network_error));
                            mUpdatingProfileProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }
            });
            // Removes any disconnect operations queued at the user's node. It runs right after the
            // write is queued, not after it completes.
            databaseReference.onDisconnect().cancel();
        }
    }

    private void updateKeywords() {
        ArrayList<Keyword> checkedKeywords = keywordAdapter.getKeywords();

        Map<String, Object> childUpdates = new HashMap<>();
        // Every keyword in the adapter produces an entry: checked ones are written as true, and
        // unchecked ones as null, which deletes them. Example: A checked and B unchecked give {A:
        // true, B: null}, leaving A under the user's node and removing B.
        for (Keyword keyword : checkedKeywords) {
            if (keyword.isChecked()) {
                childUpdates.put(keyword.getKeywordId(), true);
            } else {
                childUpdates.put(keyword.getKeywordId(), null);
            }
        }

        // Path is event-user-keywords, then the event id, then the uid. The uid here comes from
        // FirebaseAuth directly rather than from the application's Firebase user.
        DatabaseReference eventUserKeyboardsDatabaseQuery = ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()
                .child("event-user-keywords")
                .child(ConferenceApplication.getInstance().getEvent().getEventId())
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        eventUserKeyboardsDatabaseQuery.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    try {
                        // The progress dialog is dismissed as soon as the keyword write succeeds,
                        // before any photo upload starts.
                        mUpdatingProfileProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Updating of user keywords succeeded");
                    if (user != null) {
                        user.setChosenKeywords(keywordAdapter.getAllCheckedKeywords());
                        if (ConferenceApplication.getInstance() != null) {
                            ConferenceApplication.getInstance().setCurrentUser(user);
                        }
                    }
//                    If no new image was taken or selected
                    if (selectedImageBitmap == null && !hasPhotoFromGallery) {
                        if (ConferenceApplication.getInstance() != null) {
                            ConferenceApplication.getInstance().setCurrentUser(user);
                        }
                        try {
                            mUpdatingProfileProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissEditProfileActivity();
                    }
//                    A new image was taken or selected, so a photo upload is required
                    else {
                        uploadPhoto();
                    }
                } else {
                    // A failed keyword write only dismisses the dialog and logs. The profile
                    // fields are already saved, and the screen stays open.
                    try {
                        mUpdatingProfileProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, "Updating of user keywords failed", databaseError.toException());
                }
            }

        });
    }

    /**
     * This method dismisses the user EditProfileActivity Activity
     */
    private void dismissEditProfileActivity() {
        //If the user is here from profile fragment they only need to go back
        if (isFromFragment) {
            // Going back keeps the result set earlier, which is RESULT_OK after a successful
            // profile write.
            onBackPressed();
        } else {
            // Finishes with RESULT_OK and an intent naming ViewProfileActivity for the caller.
            Intent intent = new Intent(mContext, ViewProfileActivity.class);
            setResult(Activity.RESULT_OK, intent);
            this.finish();
            AnimationUtil.slideToBottomTransition((AppCompatActivity) mContext);
        }
    }

    private void setupSocialMediaVariables() {
        mFacebookCallbackManager = CallbackManager.Factory.create();
        mTwitterLoginButton = new TwitterLoginButton(mContext);
        mTwitterLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.i(TAG, "Twitter login successful");
                // With a null user the screen name is dropped, but the labels are still redrawn.
                if (result.data != null) {
                    String twitterUsername = result.data.getUserName();
                    if (user != null) {
                        user.setTwitterScreenName(twitterUsername);
                    }
                    updateSocialMediaDetails();
                } else {
                    Log.w(TAG, "Result data is null");
                }
                // The Twitter session is not kept; only the screen name in user records the link.
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, "Twitter login failed", exception);
            }
        });
    }

    private void linkFacebook() {
        // The login starts before its callback is registered. The result only comes back later
        // through onActivityResult and mFacebookCallbackManager, so the callback is in place by
        // then. Each tap registers a callback on the same manager again.
        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("public_profile"));
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "Facebook login successful: " + loginResult.getAccessToken().toString());
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object,
                                                    GraphResponse response) {
                                FacebookRequestError facebookRequestError = response.getError();
                                if (facebookRequestError != null) {
                                    Log.e(TAG, "Error code received: " + facebookRequestError.getErrorCode());
                                } else {
                                    // This Gson policy maps lowercase, underscore-separated JSON
                                    // keys onto camel-case Java field names.
                                    Gson gson = new GsonBuilder()
                                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                            .create();
                                    FacebookUser facebookUser = gson.fromJson(object.toString(), FacebookUser.class);
                                    Log.i(TAG, "Retrieved Facebook user: " + facebookUser.toString());
                                    if (user != null) {
                                        // Only the Facebook id is kept, and it marks the account
                                        // as linked. The SDK login is then logged out, so no
                                        // Facebook session stays on the device.
                                        user.setFacebookId(facebookUser.getId());
                                    }
                                    updateSocialMediaDetails();
                                    LoginManager.getInstance().logOut();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Only the id, name and link fields are requested from the Graph API.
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

    private void linkInstagram() {
        Intent intent = InstagramWebViewActivity.newIntent(mContext);
        // The result arrives in onActivityResult under REQUEST_CODE_INSTAGRAM_PERMISSION.
        startActivityForResult(intent, REQUEST_CODE_INSTAGRAM_PERMISSION);
    }

    private void linkLinkedIn() {

        LISessionManager.getInstance(getApplicationContext())
                .init((Activity) mContext, Scope.build(Scope.R_BASICPROFILE), new AuthListener() {
                    @Override
                    public void onAuthSuccess() {
                        Log.i(TAG, "LinkedIn login successful");
                        LISession session = LISessionManager.getInstance(getApplicationContext()).getSession();
                        Log.d(TAG, "Retrieved session: " + session.getAccessToken());
                        APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
                        apiHelper.getRequest(mContext, "https://api.linkedin.com/v1/people/~?format=json",
                                new ApiListener() {
                                    @Override
                                    public void onApiSuccess(ApiResponse apiResponse) {
                                        Log.i(TAG, "LinkedIn success response code: " + apiResponse.getStatusCode());
                                        Log.i(TAG, "LinkedIn response details: " + apiResponse.getResponseDataAsString());
                                        int statusCode = apiResponse.getStatusCode();
                                        // Only a 200 response is used. Other codes are logged and
                                        // leave user unchanged.
                                        switch (statusCode) {
                                            case 200:
                                                JSONObject responseJSON = apiResponse.getResponseDataAsJson();
                                                Gson gson = new Gson();
                                                LinkedInUserProfile linkedInUserProfile =
                                                        gson.fromJson(responseJSON.toString(), LinkedInUserProfile.class);
                                                Log.d(TAG, "Retrieved LinkedIn User: " + linkedInUserProfile.toString());
                                                if (user != null) {
                                                    // The stored LinkedIn id is the URL from
                                                    // siteStandardProfileRequest. The link button and
                                                    // label treat any non-empty value as linked.
                                                    user.setLinkedinId(linkedInUserProfile.getSiteStandardProfileRequest().getUrl());
                                                }
                                                updateSocialMediaDetails();
                                                break;
                                            default:
                                                Log.w(TAG, "No implementaton for status code: " + statusCode);
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onApiError(LIApiError LIApiError) {
                                        Log.e(TAG, "Error with LinkedIn API request", LIApiError);
                                    }
                                });
                    }

                    @Override
                    public void onAuthError(LIAuthError error) {
                        Log.e(TAG, "LinkedIn login error: " + error.toString());
                    }
                }, true);
    }

    /**
     * isCameraRoll, set by the last bottom-sheet button, decides whether the flow resumes
     * with the gallery picker or the camera. An empty grantResults array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.PERMISSION_REQUEST_CAMERA: {
                // Camera granted: the gallery flow opens the picker directly, while the camera
                // flow also needs write storage to be granted already. Example: take-picture
                // tapped, camera granted here, write storage not yet granted, so nothing starts
                // from this result.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isCameraRoll) {
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                    } else {
                        PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (writeExternalStoragePermissionUtil.isPermissionGranted()) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                            }
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            }
            case PermissionUtil.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE: {
                // Read storage granted: either flow needs write storage to be granted already, and
                // the camera flow also needs the camera permission.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    PermissionUtil cameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                    if (writeExternalStoragePermissionUtil.isPermissionGranted()) {
                        if (!isCameraRoll) {
                            if (cameraPermissionUtil.isPermissionGranted()) {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                                }
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            }
            case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // Write storage granted: either flow needs the camera permission to be granted
                // already, so the gallery picker opens here only when the camera is also granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil cameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                    if (cameraPermissionUtil.isPermissionGranted()) {
                        if (!isCameraRoll) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A dialog still showing when the activity stops is dismissed, so it is not left open when
        // the user comes back.
        if (mSignOutDialog != null && mSignOutDialog.isAdded() && mSignOutDialog.isVisible()) {
            mSignOutDialog.dismiss();
        }

        if (mSwitchEventDialog != null && mSwitchEventDialog.isAdded() && mSwitchEventDialog.isVisible()) {
            mSwitchEventDialog.dismiss();
        }
    }
}
