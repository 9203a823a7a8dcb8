/*
 * Shows one event participant's profile from a parcelled User, letting the viewer dial, email,
 * open social links, favorite them and write notes, or edit their own profile. onCreate binds
 * views, resolves the event's database and storage references and sets section visibility;
 * setProfileDetails fills the fields and reruns when the edit or note screens return a result.
 * Each onStart reloads points and posts: getNewsFeedCount stores the author's post count in size,
 * the child listener sends each post through checkLikedStatus, and getNewsfeedImagesUrl adds image
 * URLs one post at a time. These callbacks share newsFeedPostsList, which reaches the adapter once
 * it holds at least size posts.
 */
package com.dorvanor.conference.SPIGlobal.activities.profile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.info.EditProfileActivity;
import com.dorvanor.conference.SPIGlobal.activities.networking.WriteNoteActivity;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.ProfileNewsFeedAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.ExifUtil;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.EventNetworking;
import com.dorvanor.conference.SPIGlobal.models.EventParticipantPoints;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.LeaderboardEntryObject;
import com.dorvanor.conference.SPIGlobal.models.NewsFeedPosts;
import com.dorvanor.conference.SPIGlobal.models.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewProfileActivity extends AppCompatActivity {
    public static final String TAG = ViewProfileActivity.class.getSimpleName();

    /**
     * Set to this activity in onCreate and cast back to Activity or AppCompatActivity wherever a
     * callback needs runOnUiThread, the toolbar helper or a screen transition.
     */
    private Context mContext;

    private Toolbar mToolbar;
    /**
     * Two alternative title slots in the toolbar layout; setToolbarTitle writes one of them and
     * blanks the other, so only a single title is ever visible.
     */
    private TextView mToolbarNormalTitleTextView, mToolbarCenterTitleTextView;

    private View layoutInterestedTopics;
    private LinearLayout layoutProfilePoints, layoutPosts;

    private TextView mPointsEarnedText;

    private ImageView mProfilePhotoImage;

    private TextView mUserNameText;
    private EditText mPositionEditText;
    private EditText mEmailAddressEditText;
    private EditText mMobileNumberEditText;

    /**
     * Visibility of these frames is first decided in onCreate from networking access, then may be
     * narrowed field by field by the privacy flags at the end of setProfileDetails.
     */
    private FrameLayout layoutEmail, layoutContactNumber, frameLayoutQR;
    private LinearLayout mLinearLayoutSocialMediaDetails;
    private ImageButton mFacebookLinkImageButton;
    private ImageButton mTwitterLinkImageButton;
    private ImageButton mInstagramLinkImageButton;
    private ImageButton mLinkedinLinkImageButton;

    private Button mScanMyQrCodeButton;

    private LinearLayout layoutWriteNotes;
    private FrameLayout layoutWriteNoteButton;
    private Button btnWriteNote;
    private TextView textViewNote;
    private Button viewEmailButton;
    private Button viewContactNumberButton;

    private TextView mTopicsInterestedText;

    /**
     * Set to true before a favorite toggle is written and cleared in the write callbacks, so
     * onOptionsItemSelected ignores further taps on the heart while a write is still pending.
     */
    private Boolean isWritingFavorite = false;

    /**
     * Favorites of the signed-in user for the current event, with one child per favored user's
     * key. Stays null if any lookup in onCreate throws, and then writeToFavorites changes only the
     * local flag, icon and notes area.
     */
    private DatabaseReference eventParticipantFavoritesDatabaseReference;
    /**
     * Points node for the current event; getProfilePoints reads the child named by the shown
     * user's key. Stays null if the lookup in onCreate throws, which leaves the points text at its
     * placeholder.
     */
    private DatabaseReference eventParticipantPointsDatabaseReference;

    private StorageReference profilePictureStorageReference;

    /**
     * Extras key for the User parcel: newIntent writes it, onCreate reads it, and the QR code
     * screen is launched with the same key.
     */
    public static final String USER_OBJECT = "user_object";
    /**
     * Profile being shown. Almost every method reads it; after the viewer edits their own profile
     * it is replaced by the application's current user.
     */
    private User eventUser;

    private RecyclerView mProfilePostsRecyclerView;
    private ProfileNewsFeedAdapter newsFeedPostsAdapter;
    /**
     * Working copy of the shown user's posts, shared by the child listener, checkLikedStatus and
     * getNewsfeedImagesUrl. Entries are matched by news feed key and replaced by
     * remove-then-append rather than duplicated, and the list is sorted newest first before each
     * hand-off to the adapter.
     */
    private List<NewsFeedPosts> newsFeedPostsList;

    public static final String IS_TAGGED = "is_tagged";

    private DatabaseReference newsFeedPostsDatabaseReference;

    /**
     * Created once by setNewsFeedPostListener together with getNewsFeedPostsQuery and then reused:
     * onStop and onDestroy detach it, and getNewsFeedCount attaches it again on the next onStart.
     */
    private ChildEventListener newsFeedPostsChildListener;

    private Query getNewsFeedPostsQuery;

    private TextView textViewEmptyStateText;
    private ProgressBar progressBarPosts;

    /**
     * Kept from onCreateOptionsMenu so writeToFavorites can swap the heart icon later; code that
     * touches it first checks that item 0 carries the favorite id.
     */
    private Menu menu;

    /**
     * Request code for the edit profile screen; onActivityResult reloads the own profile when that
     * screen returns RESULT_OK.
     */
    public static final int REQUEST_CODE_UPDATE_FILTERS = 1;
    /**
     * Request code for the note editor, whose result carries the new note text under the extra
     * "notes".
     */
    public static final int REQUEST_WRITE_NOTE = 2;

    private Boolean isStop = false;
    /**
     * Built from the points snapshot in getProfilePoints and read afterwards by the UI runnable
     * that prints its total.
     */
    private LeaderboardEntryObject leaderboardEntryObject;

    /**
     * Storage folder of post images for the current event; an image is looked up as the post's
     * news feed key plus ".jpg". Stays null if the lookup in onCreate throws, in which case
     * getNewsfeedImagesUrl takes its exception path for every post.
     */
    private StorageReference storageReference;

    private Query getNewsFeedPostCount;
    /**
     * Number of posts by the shown user found by the count query, reset to 0 in onStart.
     * checkLikedStatus only publishes the list once it holds at least this many posts, so the
     * adapter gets one complete batch instead of a row per callback. Example: with 3 posts the
     * first two checks only store, the third publishes.
     */
    long size = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);

        mContext = this;

        // Without extras eventUser stays null while the code below reads it without a check, so
        // launchers must use newIntent or put a User under USER_OBJECT.
        if (getIntent().getExtras() != null) {
            eventUser = getIntent().getExtras().getParcelable(USER_OBJECT);
        }

        // The reference depends on the application's event and signed-in user; if any of these
        // calls throws, the trace is printed and the field stays null.
        try {
            eventParticipantFavoritesDatabaseReference  = DatabaseTablesHelper.getEventParticpantFavoritesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext,true);

        mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);

        // Starts with an empty left-aligned title, which also clears the centered one.
        setToolbarTitle("", false);

        layoutInterestedTopics = findViewById(R.id.layout_interested_topics);
        layoutProfilePoints = (LinearLayout) findViewById(R.id.layout_profile_points);
        layoutPosts = (LinearLayout) findViewById(R.id.linear_layout_posts);

        mPointsEarnedText = (TextView) findViewById(R.id.text_points_earned);

        mProfilePhotoImage = (ImageView) findViewById(R.id.image_profile_photo);

        mUserNameText = (TextView) findViewById(R.id.text_user_name);
        mPositionEditText = (EditText) findViewById(R.id.edit_text_position);
        mEmailAddressEditText = (EditText) findViewById(R.id.edit_text_email);
        mMobileNumberEditText = (EditText) findViewById(R.id.edit_text_mobile_number);

        frameLayoutQR = (FrameLayout) findViewById(R.id.layout_qr);

        mScanMyQrCodeButton = (Button) findViewById(R.id.button_scan_my_qr_code);
        // The QR screen receives the same User parcel under the same key, so it can read it the
        // way onCreate does.
        mScanMyQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ViewProfileQrCodeActivity.class);

                Bundle bundle = new Bundle();
                bundle.putParcelable(USER_OBJECT, eventUser);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        layoutEmail = (FrameLayout) findViewById(R.id.layout_email);
        layoutContactNumber = (FrameLayout) findViewById(R.id.layout_mobile_number);

        mLinearLayoutSocialMediaDetails = (LinearLayout) findViewById(R.id.linear_layout_social_media_accounts_details);
        mFacebookLinkImageButton = (ImageButton) findViewById(R.id.image_button_facebook_link);
        mTwitterLinkImageButton = (ImageButton) findViewById(R.id.image_button_twitter_link);
        mInstagramLinkImageButton = (ImageButton) findViewById(R.id.image_button_instagram_link);
        mLinkedinLinkImageButton = (ImageButton) findViewById(R.id.image_button_linkedin_link);

        layoutWriteNotes = (LinearLayout) findViewById(R.id.layout_write_notes);
        layoutWriteNoteButton = (FrameLayout) findViewById(R.id.layout_write_note_button);
        btnWriteNote = (Button) findViewById(R.id.button_write_note);

        textViewNote = (TextView) findViewById(R.id.text_user_notes);

        viewContactNumberButton = (Button) findViewById(R.id.button_view_contact_number);
        viewEmailButton = (Button) findViewById(R.id.button_view_email);

        // The note button opens the note editor with the current notes and the user's key and
        // expects a result under REQUEST_WRITE_NOTE. Without a networking record for this user the
        // tap does nothing.
        btnWriteNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (eventUser.getEventNetworking() != null) {
                    startActivityForResult(WriteNoteActivity.newIntent(mContext, eventUser.getEventNetworking().getUserNetworkingNotes(), eventUser.getUserKey()), REQUEST_WRITE_NOTE);
                }
            }
        });

        // Tapping an existing note edits it through the same path as the write-note button.
        textViewNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (eventUser.getEventNetworking() != null) {
                    startActivityForResult(WriteNoteActivity.newIntent(mContext, eventUser.getEventNetworking().getUserNetworkingNotes(), eventUser.getUserKey()), REQUEST_WRITE_NOTE);
                }
            }
        });

        progressBarPosts = (ProgressBar) findViewById(R.id.progress_bar_posts);
        textViewEmptyStateText = (TextView) findViewById(R.id.textview_empty_state_text);

        mTopicsInterestedText = (TextView) findViewById(R.id.text_interested_topics);

        mProfilePostsRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_profile_posts);
        // Nested scrolling is off so the post list scrolls together with the surrounding profile
        // page instead of on its own.
        mProfilePostsRecyclerView.setNestedScrollingEnabled(false);

        // The adapter starts empty; it is filled through setData by checkLikedStatus and
        // getNewsfeedImagesUrl and cleared again at each onStart.
        newsFeedPostsAdapter = new ProfileNewsFeedAdapter(mContext);
        newsFeedPostsList = new ArrayList<>();

        mProfilePostsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mProfilePostsRecyclerView.setAdapter(newsFeedPostsAdapter);

        try {
            // Storage reference for the current event's post images; a failed lookup leaves it
            // null and is only printed.
            storageReference = StorageHelper.getStorageRefForReadingPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Contact sections open when networking is enabled and a networking record exists for this
        // user, or when the profile is the viewer's own. Inside this branch the QR frame ends
        // hidden in both cases, and the notes area is shown only for another user who is already a
        // favorite. Example: another user with a record but not a favorite shows social links,
        // email and phone, but neither QR frame nor notes.
        if ((eventUser.getEventNetworking() != null && ConstantsHelper.getPrefsNetworkingEnabled(mContext)) || eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
            mLinearLayoutSocialMediaDetails.setVisibility(View.VISIBLE);
            frameLayoutQR.setVisibility(View.VISIBLE);

            layoutContactNumber.setVisibility(View.VISIBLE);
            layoutEmail.setVisibility(View.VISIBLE);

            if (!eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                frameLayoutQR.setVisibility(View.GONE);

                layoutWriteNotes.setVisibility(View.VISIBLE);

                if (eventUser.getEventNetworking() != null && eventUser.getEventNetworking().getUserIsFavorite()) {
                    layoutWriteNotes.setVisibility(View.VISIBLE);
                }
                else {
                    layoutWriteNotes.setVisibility(View.GONE);
                }
            }
            else {
                frameLayoutQR.setVisibility(View.GONE);
                layoutWriteNotes.setVisibility(View.GONE);
            }

        }
        else {
            // Without networking access every contact section and the notes area stay hidden, and
            // setProfileDetails does not reopen them because its privacy block also needs
            // networking.
            mLinearLayoutSocialMediaDetails.setVisibility(View.GONE);
            frameLayoutQR.setVisibility(View.GONE);

            layoutEmail.setVisibility(View.GONE);
            layoutContactNumber.setVisibility(View.GONE);

            layoutWriteNotes.setVisibility(View.GONE);
        }

        // The placeholder is replaced later by getProfilePoints, which onStart runs only under the
        // same leaderboard preference.
        if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) {
            //Shown
            layoutProfilePoints.setVisibility(View.VISIBLE);
            mPointsEarnedText.setText("Loading...");
        } else {
            //Hide
            layoutProfilePoints.setVisibility(View.GONE);
        }

        // Points reference for the current event; it stays null when a lookup throws, and
        // getProfilePoints then does nothing.
        try {
            eventParticipantPointsDatabaseReference = DatabaseTablesHelper.getEventParticipantPoints(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Runs last because it fills the views bound above and may override the visibility just
        // set, following the per-field privacy flags.
        setProfileDetails();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Everything from a previous start is dropped so the posts are rebuilt from scratch.
        // Reattaching the child listener in getNewsFeedCount delivers every existing post again
        // through onChildAdded, and the fresh count must be compared against an empty list.
        size = 0;

        if (newsFeedPostsList != null) {
            newsFeedPostsList.clear();
        }
        if (newsFeedPostsAdapter != null) {
            newsFeedPostsAdapter.clearData();
        }

        // The posts section and its loading run only when the newsfeed feature is enabled in
        // preferences; points load only with the leaderboard feature.
        if (ConstantsHelper.getPrefsNewsfeedEnabled(mContext)) {
            layoutPosts.setVisibility(View.VISIBLE);
            getNewsFeedCount();
        }
        else {
            layoutPosts.setVisibility(View.GONE);
        }

        if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) {
            getProfilePoints();
        }
    }

    /**
     * Delete all tmp files.
     */
    private boolean deleteTempFiles(File file) {
        // Walks the tree depth first: plain files are deleted, subdirectories are handled
        // recursively, and finally the given file or directory itself is deleted. The return value
        // is only the result of that last delete, so it is false when the directory still holds an
        // entry that could not be removed. listFiles returning null skips straight to that last
        // delete.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteTempFiles(f);
                    }
                    else {
                        f.delete();
                    }
                }
            }
        }
        return file.delete();
    }

    public static Intent newIntent(Context packageContext, User eventUser) {
        // Packs the User under USER_OBJECT, the key onCreate reads; putParcelable requires User to
        // be Parcelable.
        Intent intent = new Intent(packageContext, ViewProfileActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable(USER_OBJECT, eventUser);
        intent.putExtras(bundle);
        return intent;
    }

    public void setToolbarTitle(String title, boolean isCenter) {
        // Only one title slot carries text at a time; the other is set to an empty string.
        if (isCenter) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so writeToFavorites can change the heart icon after the menu is built.
        this.menu = menu;

        // The viewer's own profile gets the edit menu; any other profile gets the favorite menu.
        if (eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
            getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.menu_networking_favorite, menu);

            // The heart reflects the local favorite flag and is made visible only when a
            // networking record exists; without a record the item keeps the visibility it was
            // inflated with.
            if (eventUser.getEventNetworking() != null) {
                if (menu != null && menu.getItem(0) != null && menu.getItem(0).getItemId() == R.id.item_favorite) {
                    if (eventUser.getEventNetworking().getUserIsFavorite()) {
                        menu.getItem(0).setIcon(R.drawable.ic_heart_favorite_large);
                    }
                    else {
                        menu.getItem(0).setIcon(R.drawable.ic_heart_unfavorite_large);
                    }
                    menu.getItem(0).setVisible(true);
                }
                else {
                    menu.getItem(0).setVisible(false);
                }
            }

        }

        // Returning true displays the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();

        switch (itemId) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.item_edit_profile: {
                // The edit screen reports under REQUEST_CODE_UPDATE_FILTERS, after which
                // onActivityResult reloads the own profile; the slide transition is applied right
                // after starting it.
                Intent intent = EditProfileActivity.newIntent(mContext);
                startActivityForResult(intent, REQUEST_CODE_UPDATE_FILTERS);
                AnimationUtil.slideToTopTransition((AppCompatActivity) mContext);
                break;
            }
            case R.id.item_favorite: {
                // Writes the opposite of the current flag, so a favorite gets removed and anyone
                // else gets added. The guard drops taps while an earlier write is still in flight,
                // and users without a networking record cannot be toggled.
                if (eventUser.getEventNetworking() != null && !isWritingFavorite) {
                    isWritingFavorite = true;
                    writeToFavorites(!eventUser.getEventNetworking().getUserIsFavorite());
                }

                break;
            }
            // Unknown items return false so the framework may handle them.
            default: {
                Log.w(TAG, "No implementation yet for menu item: " + itemId);
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaching stops post updates while the activity is not visible; getNewsFeedCount
        // attaches the listener again in the next onStart.
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }
        // Cache files are deleted only when the activity is really going away, not when it is
        // recreated for a configuration change such as a rotation.
        if (!isChangingConfigurations()) {
            deleteTempFiles(getCacheDir());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "In onActivityResult(...)");

        // Cancelled or failed results are only logged; the profile stays as shown.
        if (resultCode == Activity.RESULT_OK) {

            switch(requestCode) {
                case REQUEST_CODE_UPDATE_FILTERS: {
                    // Only the own profile is reloaded, from the application's current user. Its
                    // key is set to the signed-in uid because setProfileDetails and the menu
                    // compare getUserKey with that uid to tell the own profile from others.
                    if (eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                        eventUser = ConferenceApplication.getInstance().getCurrentUser();
                        eventUser.setUserKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());
                        setProfileDetails();
                    }

                    break;
                }
                case REQUEST_WRITE_NOTE: {

                    // The new note text is stored on the local networking record and redisplayed;
                    // the note editor is only opened when that record exists.
                    if (data.getExtras() != null) {
                        String notes = data.getExtras().getString("notes");
                        eventUser.getEventNetworking().setUserNetworkingNotes(notes);

                        setProfileDetails();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            Log.i(TAG, "User did not update profile");
        }
    }

    public void openWebPage(String url) {
        // The page opens only when some installed app can handle the view intent; otherwise the
        // tap has no visible effect.
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void setProfileDetails() {

        // Runs of tabs and line breaks inside the names collapse to one space, so the header stays
        // on one line. Example: first name "Mary\nJane" and last name "Lee" give "Mary Jane Lee".
        String name = eventUser.getFirstName() + " " + eventUser.getLastName();
        name = name.replaceAll("[\\t\\n\\r]+"," ");

        mUserNameText.setText(name);

        String firm = eventUser.getPosition() + " at " + eventUser.getCompany();
        mPositionEditText.setText(firm);

        mEmailAddressEditText.setText(eventUser.getEmail());
        mMobileNumberEditText.setText(eventUser.getContactNumber());

        // The dial action is wired only for someone else's profile with a non-blank number.
        // ACTION_DIAL opens the dialer with the number filled in without placing the call; a
        // device with no dialer gets a toast instead.
        if (mMobileNumberEditText.getText().toString().trim().length() > 0 && (!eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid()))) {
            viewContactNumberButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    try {
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL);

                        dialIntent.setData(Uri.parse("tel:" + eventUser.getContactNumber()));

                        startActivity(dialIntent);
                    }
                    catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        ToastUtil.makeToast(mContext, "Sorry, seems you cannot use this device to call this number");
                    }


                }

            });
        }

        // Email is wired under the same own-profile rule. ACTION_SENDTO with a bare mailto: URI
        // limits the choice to mail apps, the address travels in EXTRA_EMAIL, and nothing starts
        // when no app can handle it.
        if (eventUser.getEmail() != null && eventUser.getEmail().length() > 0 && (!eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid()))) {
            viewEmailButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this

                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{eventUser.getEmail()});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "");

                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(intent, "Send e-mail using..."));
                    }
                }
            });
        }

        // Each social button is shown only when its handle is non-empty and opens a profile URL
        // made of a fixed site prefix plus that handle.
        if (eventUser.getFacebookId() != null && eventUser.getFacebookId().length() > 0) {
            mFacebookLinkImageButton.setVisibility(View.VISIBLE);
            mFacebookLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWebPage("https://www.facebook.com/" + eventUser.getFacebookId());
                }
            });
        }
        else {
            mFacebookLinkImageButton.setVisibility(View.GONE);
        }

        if (eventUser.getTwitterScreenName() != null && eventUser.getTwitterScreenName().length() > 0) {
            mTwitterLinkImageButton.setVisibility(View.VISIBLE);
            mTwitterLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWebPage("https://twitter.com/" + eventUser.getTwitterScreenName());
                }
            });
        }
        else {
            mTwitterLinkImageButton.setVisibility(View.GONE);
        }

        if (eventUser.getInstagramUsername() != null && eventUser.getInstagramUsername().length() > 0) {
            mInstagramLinkImageButton.setVisibility(View.VISIBLE);
            mInstagramLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWebPage("https://www.instagram.com/" + eventUser.getInstagramUsername());
                }
            });
        }
        else {
            mInstagramLinkImageButton.setVisibility(View.GONE);
        }

        // Unlike the other three, the LinkedIn value goes to openWebPage as it is, so it must
        // already be a complete URL.
        if (eventUser.getLinkedinId() != null && eventUser.getLinkedinId().length() > 0) {
            mLinkedinLinkImageButton.setVisibility(View.VISIBLE);
            mLinkedinLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWebPage(eventUser.getLinkedinId());
                }
            });
        }
        else {
            mLinkedinLinkImageButton.setVisibility(View.GONE);
        }

        // Keyword names are joined with ", " by appending to the text already in the view.
        // Example: keywords "Drilling" and "Safety" show "Drilling, Safety"; a null or empty list
        // shows the fixed "No Interested Topics" text.
        if (eventUser.getChosenKeywords() != null && eventUser.getChosenKeywords().size() > 0) {

            mTopicsInterestedText.setText("");
            for(Keyword keyword: eventUser.getChosenKeywords()) {
                if (mTopicsInterestedText.getText().length() > 0) {
                    mTopicsInterestedText.setText(mTopicsInterestedText.getText() + ", "+ keyword.getName());
                }
                else {
                    mTopicsInterestedText.setText(keyword.getName());
                }
            }
        }
        else {
            mTopicsInterestedText.setText("No Interested Topics");
        }
        // The topics section is hidden only when the current event's keyword list is null or
        // empty; it stays visible if the application instance or its event is null.
        if (ConferenceApplication.getInstance() != null && (ConferenceApplication.getInstance().getEvent() != null && ((ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() <= 0) || ConferenceApplication.getInstance().getEvent().getEventKeywords() == null))) {
            layoutInterestedTopics.setVisibility(View.GONE);
        }
        else {
            layoutInterestedTopics.setVisibility(View.VISIBLE);
        }

        // When networking is on and notes exist, the note text replaces the write-note button;
        // otherwise the button is shown and the text hidden.
        if (eventUser.getEventNetworking() != null && ConstantsHelper.getPrefsNetworkingEnabled(mContext) && eventUser.getEventNetworking().getUserNetworkingNotes().length() > 0) {
            layoutWriteNoteButton.setVisibility(View.GONE);
            textViewNote.setVisibility(View.VISIBLE);
            textViewNote.setText(eventUser.getEventNetworking().getUserNetworkingNotes());
        }
        else {
            layoutWriteNoteButton.setVisibility(View.VISIBLE);
            textViewNote.setVisibility(View.GONE);
        }

        // The photo is drawn circular with the large placeholder while loading, and the stored
        // orientation is passed along as an Integer; with no image URL the layout's default image
        // stays.
        if (eventUser.getImageUrl() != null) {
            UiUtil.loadImageCircle(mContext, eventUser.getImageUrl(), R.drawable.img_placeholder_profile_photo_large, mProfilePhotoImage, Integer.valueOf(eventUser.getImageOrientation()));
        }

        // Will check if for the current profile and the current logged in user are connected via networking, if they are connected based on what details to show then show or hide the fields based on this
        if (eventUser.getEventNetworking() != null && ConstantsHelper.getPrefsNetworkingEnabled(mContext) && (!eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid()))) {

            // Applies to other users only and runs after the social buttons above were set from
            // their handles, so the privacy flags can only narrow what onCreate and the code above
            // opened.
            EventNetworking eventNetworking = eventUser.getEventNetworking();

            //Hide?
            if (eventNetworking.getWillShowContactNumber()) {
                layoutContactNumber.setVisibility(View.VISIBLE);
            }
            else {
                layoutContactNumber.setVisibility(View.GONE);
            }

            //Hide?
            if (eventNetworking.getWillShowEmail()) {
                layoutEmail.setVisibility(View.VISIBLE);
            }
            else {
                layoutEmail.setVisibility(View.GONE);
            }

            // With all four social flags false the whole row is hidden. Otherwise a false flag
            // hides its button, while a true flag re-shows it only when the handle is non-empty,
            // keeping the earlier handle check in force.
            if (!eventNetworking.getWillShowFacebook() && !eventNetworking.getWillShowInstagram() && !eventNetworking.getWillShowTwitter() && !eventNetworking.getWillShowLinkedIn()) {
                mLinearLayoutSocialMediaDetails.setVisibility(View.GONE);
            }
            else {
                mLinearLayoutSocialMediaDetails.setVisibility(View.VISIBLE);

                if (eventNetworking.getWillShowFacebook()) {
                    if (eventUser.getFacebookId() != null && eventUser.getFacebookId().length() > 0) {
                        mFacebookLinkImageButton.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    mFacebookLinkImageButton.setVisibility(View.GONE);
                }

                if (eventNetworking.getWillShowTwitter()) {
                    if (eventUser.getTwitterScreenName() != null && eventUser.getTwitterScreenName().length() > 0) {
                        mTwitterLinkImageButton.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    mTwitterLinkImageButton.setVisibility(View.GONE);
                }

                if (eventNetworking.getWillShowLinkedIn()) {
                    if (eventUser.getLinkedinId() != null && eventUser.getLinkedinId().length() > 0) {
                        mLinkedinLinkImageButton.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    mLinkedinLinkImageButton.setVisibility(View.GONE);
                }

                if (eventNetworking.getWillShowInstagram()) {
                    if (eventUser.getInstagramUsername() != null && eventUser.getInstagramUsername().length() > 0) {
                        mInstagramLinkImageButton.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    mInstagramLinkImageButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void getNewsFeedCount() {

        // The event's posts are queried by author_id equal to the shown user's key; the event id
        // here comes from preferences, not from the application's event object used elsewhere.
        newsFeedPostsDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mContext));
        getNewsFeedPostCount = newsFeedPostsDatabaseReference.orderByChild("author_id").equalTo(eventUser.getUserKey());
        // keepSynced keeps this query's local cache up to date; the single value read then yields
        // every matching post at once so they can be counted.
        getNewsFeedPostCount.keepSynced(true);
        getNewsFeedPostCount.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    if (dataSnapshot.getChildrenCount() > 0) {

                        List<NewsFeedPosts> newsFeedSnaps = new ArrayList<>();

                        for (DataSnapshot snapshot: dataSnapshot.getChildren()) {

                            NewsFeedPosts newsFeedPosts = new NewsFeedPosts(snapshot);

                            newsFeedSnaps.add(newsFeedPosts);

                        }

                        // The count becomes the publishing threshold for checkLikedStatus.
                        // Example: 4 matching posts set size to 4, so the list is first published
                        // when the fourth post has been checked.
                        size = newsFeedSnaps.size();

                        if (size > 0) {
                            // On a later start the existing listener is removed and added again,
                            // so it is registered once and, as on the first attach, replays every
                            // existing post through onChildAdded.
                            if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
                                getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
                                getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
                            }
                            else {
                                // First start only: create the query and listener, then attach.
                                setNewsFeedPostListener();
                                getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
                            }
                        }
                        else {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // No matching posts: show the empty state text and stop the
                                    // progress bar instead of attaching the listener.
                                    textViewEmptyStateText.setVisibility(View.VISIBLE);
                                    progressBarPosts.setVisibility(View.GONE);
                                }
                            });
                        }

                    }
                    else {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewEmptyStateText.setVisibility(View.VISIBLE);
                                progressBarPosts.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                else {
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewEmptyStateText.setVisibility(View.VISIBLE);
                            progressBarPosts.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed count read also ends in the empty state, after logging the error
                // message.
                Log.e(TAG, "Post count error: " + databaseError.getMessage());
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textViewEmptyStateText.setVisibility(View.VISIBLE);
                        progressBarPosts.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void setNewsFeedPostListener() {
        // Same author filter as the count query, so the listener delivers the same posts that were
        // counted.
        getNewsFeedPostsQuery = newsFeedPostsDatabaseReference.orderByChild("author_id").equalTo(eventUser.getUserKey());
        newsFeedPostsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // Each added post gets the shown User as its author, the progress bar replaces the
                // empty text, and checkLikedStatus stores it in the list. A snapshot without a
                // value switches back to the empty state.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                    NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);

                    // Posts by other authors are skipped, so only the shown user's posts enter the
                    // list.
                    if (newsFeedPosts.getAuthorKey().equals(eventUser.getUserKey())) {

                        newsFeedPosts.setAuthorUser(eventUser);

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.VISIBLE);
                                textViewEmptyStateText.setVisibility(View.GONE);
                            }
                        });

                        textViewEmptyStateText.setVisibility(View.GONE);
                        checkLikedStatus(newsFeedPosts);
                    }
                }
                else {
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBarPosts.setVisibility(View.GONE);
                            textViewEmptyStateText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            // A changed post is rebuilt from the snapshot, which carries no author user, liked
            // flag or download URL. The author, the liked flag and any image URI already fetched
            // are copied from the existing entry before it is replaced, so the row keeps them. A
            // change for a key not in the list only reaches the adapter.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);

                if (newsFeedPosts.getAuthorKey().equals(eventUser.getUserKey())) {

                    newsFeedPosts.setAuthorUser(eventUser);

                    int i = 0;
                    while(i < newsFeedPostsList.size()) {
                        if (!newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                            i++;
                            continue;
                        }

                        newsFeedPosts.setAuthorUser(newsFeedPostsList.get(i).getAuthorUser());
                        newsFeedPosts.setLiked(newsFeedPostsList.get(i).getLiked());

                        if (newsFeedPostsList.get(i).getImageUri() != null) {
                            newsFeedPosts.setImageUri(newsFeedPostsList.get(i).getImageUri());
                        }
                        newsFeedPostsList.set(i, newsFeedPosts);
                        break;
                    }

                    newsFeedPostsAdapter.changeData(newsFeedPosts);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                // A removed post is dropped from the list by snapshot key and from the adapter;
                // the list is not republished, so the remaining rows keep their state.
                NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);

                if (newsFeedPosts.getAuthorKey().equals(eventUser.getUserKey())) {
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (dataSnapshot.getKey().equals(newsFeedPostsList.get(i).getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }

                    newsFeedPostsAdapter.removeData(newsFeedPosts);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Pfeed Post", "DB Error Details: " + databaseError.getDetails());
                Log.e("Pfeed Post", "DB Error Message: " + databaseError.getMessage());
            }
        };
    }

    private void checkLikedStatus(NewsFeedPosts newsFeedPosts) {

        final NewsFeedPosts actualNewsPost = newsFeedPosts;

        // Likes are stored under the post's key, one child per user id that liked it.
        final Query getUserPostsLiked = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId()).child(newsFeedPosts.getNewsFeedKey());

        // Sync is turned on only for this one read and turned off again in both callbacks.
        getUserPostsLiked.keepSynced(true);

        getUserPostsLiked.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                getUserPostsLiked.keepSynced(false);

                if (dataSnapshot != null) {

                    if (dataSnapshot.getValue() != null) {

                        if (dataSnapshot.getChildrenCount() > 0) {

                            // Marks the post liked when the signed-in uid is among the children.
                            // Example: children uidA and uidB with uidB signed in set liked to
                            // true; with uidC signed in the flag stays as built from the snapshot.
                            for(DataSnapshot snapshot: dataSnapshot.getChildren()) {

                                if (snapshot.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                                    actualNewsPost.setLiked(true);
                                }

                            }

                            // Any older copy with the same key is removed before appending, so a
                            // post replayed after a restart is not listed twice.
                            for(int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }

                            newsFeedPostsList.add(actualNewsPost);

                            // Publishes only once the list holds at least size posts: it is sorted
                            // newest first, handed to the adapter on the UI thread, and the image
                            // URL pass starts at index 0. Every later arrival also publishes and
                            // starts that pass again.
                            if (newsFeedPostsList.size() >= size) {

                                sortByTimestamp();

                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });

                                getNewsfeedImagesUrl(0);
                            }
                        }
                        else {

                            // A likes node with a value but no children: the post is stored as
                            // built, with the same replace, threshold and publish steps.
                            for(int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }

                            newsFeedPostsList.add(actualNewsPost);

                            if (newsFeedPostsList.size() >= size) {

                                sortByTimestamp();

                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });

                                getNewsfeedImagesUrl(0);
                            }
                        }
                    }
                    else {

                        // A likes node without a value is handled the same way, with the post left
                        // as not liked.
                        for(int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                newsFeedPostsList.remove(i);
                                break;
                            }
                        }

                        newsFeedPostsList.add(actualNewsPost);

                        if (newsFeedPostsList.size() >= size) {

                            sortByTimestamp();

                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBarPosts.setVisibility(View.GONE);
                                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                                }
                            });

                            getNewsfeedImagesUrl(0);
                        }
                    }
                }
                else {

                    // A null snapshot, which also arrives from onCancelled, takes the same path,
                    // so a failed read still counts toward the threshold.
                    for(int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }

                    newsFeedPostsList.add(actualNewsPost);

                    if (newsFeedPostsList.size() >= size) {

                        sortByTimestamp();

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.GONE);
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });

                        getNewsfeedImagesUrl(0);
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                getUserPostsLiked.keepSynced(false);
                Log.e("User Likes", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Likes", "DB Error Message: " + databaseError.getMessage());
                // The post is still stored, as not liked, so the list can be published.
                onDataChange(null);

            }
        });
    }

    private void getNewsfeedImagesUrl(final int count) {
        // Walks the list one post per call: the post at index count is fetched, and the next call
        // starts only from this call's success or failure callback, so at most one download URL
        // request runs at a time.
        try {
            final NewsFeedPosts newsFeedPosts = newsFeedPostsList.get(count);

            // Each image is expected at the post's key plus ".jpg" in the event's storage folder.
            storageReference.child(newsFeedPosts.getNewsFeedKey() + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {

                    // A returned URI is kept on the post so the adapter can show its image, and
                    // onChildChanged copies it onto later versions of the post.
                    if (uri != null) {
                        newsFeedPosts.setImageUri(uri);
                    }

                    // The post is moved to the end and the following sort puts it back in
                    // timestamp order, so index count + 1 then names the next post in that order.
                    for(int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }
                    newsFeedPostsList.add(newsFeedPosts);

                    final int nextCount = count + 1;
                    // Before the last index the list is republished after each URL and the chain
                    // continues; at the last index it is published once more and stops. Example:
                    // with 3 posts, calls run for indexes 0, 1 and 2, and the call for 2 ends the
                    // chain because 3 is not below 3.
                    if (nextCount < newsFeedPostsList.size()) {

                        sortByTimestamp();

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.GONE);
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });

                        getNewsfeedImagesUrl(nextCount);

                    }
                    else {

                        sortByTimestamp();

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.GONE);
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                    // On failure, for example a post with no image file, the post keeps no URI and
                    // the chain continues exactly as on success.
                    for(int j = 0; j < newsFeedPostsList.size(); j++) {
                        if (newsFeedPostsList.get(j).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                            newsFeedPostsList.remove(j);
                            break;
                        }
                    }
                    newsFeedPostsList.add(newsFeedPosts);

                    final int nextCount = count + 1;
                    if (nextCount < newsFeedPostsList.size()) {

                        sortByTimestamp();

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.GONE);
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });

                        getNewsfeedImagesUrl(nextCount);
                    }
                    else {
                        sortByTimestamp();

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.GONE);
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });
                    }
                }
            });
        }
        catch (Exception e) {

            // An exception while starting the request, such as an index past the end of the list
            // or a null storage reference, skips to the next index. Example: called with 0 on an
            // empty list, get throws, 1 is not below 0, and the empty list is published.
            e.printStackTrace();

            final int nextCount = count + 1;
            if (nextCount < newsFeedPostsList.size()) {
                sortByTimestamp();

                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarPosts.setVisibility(View.GONE);
                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                    }
                });
                getNewsfeedImagesUrl(nextCount);
            }
            else {
                sortByTimestamp();

                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarPosts.setVisibility(View.GONE);
                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                    }
                });
            }
        }
    }

    private void getNewsfeedPhotoStreamData(final NewsFeedPosts newsFeedPosts) {

        try {
            final NewsFeedPosts actualNewsFeedPost = newsFeedPosts;
            final File file = File.createTempFile(actualNewsFeedPost.getNewsFeedKey(), null, mContext.getCacheDir());

            if (storageReference != null) {
                storageReference.child(actualNewsFeedPost.getNewsFeedKey() + ".jpg").getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        if (file != null) {
                            try {
                                Metadata metadata = ImageMetadataReader.readMetadata(file);

                                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

                                if (directory != null) {
                                    int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);

                                    int rotationAngle = ExifUtil.getRotation(orientation);

                                    actualNewsFeedPost.setOrientation(rotationAngle);

                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    newsFeedPostsList.add(actualNewsFeedPost);

                                    if (newsFeedPostsList.size() >= size) {

                                        sortByTimestamp();

                                        ((Activity)mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBarPosts.setVisibility(View.GONE);
                                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                                            }
                                        });
                                    }
                                }
                                else {
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    newsFeedPostsList.add(actualNewsFeedPost);

                                    if (newsFeedPostsList.size() >= size) {

                                        sortByTimestamp();

                                        ((Activity)mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBarPosts.setVisibility(View.GONE);
                                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                                            }
                                        });
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();

                                if (file.exists()) {
                                    file.delete();
                                }

                                newsFeedPostsList.add(actualNewsFeedPost);

                                if (newsFeedPostsList.size() >= size) {

                                    sortByTimestamp();

                                    ((Activity)mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBarPosts.setVisibility(View.GONE);
                                            newsFeedPostsAdapter.setData(newsFeedPostsList);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            newsFeedPostsList.add(actualNewsFeedPost);

                            if (newsFeedPostsList.size() >= size) {

                                sortByTimestamp();

                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        newsFeedPostsList.add(actualNewsFeedPost);

                        if (newsFeedPostsList.size() >= size) {

                            sortByTimestamp();

                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBarPosts.setVisibility(View.GONE);
                                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                                }
                            });
                        }
                    }
                });
            }
        }
        catch (IOException e) {
            e.printStackTrace();

            newsFeedPostsList.add(newsFeedPosts);

            if (newsFeedPostsList.size() >= size) {

                sortByTimestamp();

                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarPosts.setVisibility(View.GONE);
                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                    }
                });
            }
        }
    }

    private void sortByTimestamp() {
        try {
            // Sorts newest first by comparing the second timestamp to the first. Example:
            // timestamps 100 and 200 put 200 first. Pairs with a null post or a null timestamp
            // compare as equal.
            Collections.sort(newsFeedPostsList, new Comparator<NewsFeedPosts>() {
                @Override
                public int compare(NewsFeedPosts o1, NewsFeedPosts o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.getTimestamp() != null && o2.getTimestamp() != null) {
                            return o2.getTimestamp().compareTo(o1.getTimestamp());
                        }
                        else {
                            return 0;
                        }
                    }
                    else {
                        return 0;
                    }
                }
            });
        }
        catch (ConcurrentModificationException e) {
            // If the list changes during the sort, the exception is printed and the list is left
            // in whatever order the sort reached.
            e.printStackTrace();
        }
    }

    private void writeToFavorites(final Boolean favorite) {
        // Adding is optimistic: the local flag and heart icon change first, the server write
        // follows, and a failure restores the empty heart and the flag. The notes area appears
        // only after the write succeeds.
        if (favorite) {
            eventUser.getEventNetworking().setUserIsFavorite(true);

            if (menu != null && menu.getItem(0) != null && menu.getItem(0).getItemId() == R.id.item_favorite) {
                menu.getItem(0).setIcon(R.drawable.ic_heart_favorite_large);
            }

            if (eventParticipantFavoritesDatabaseReference != null) {
                // The favorite is stored under the favored user's key, holding the map from
                // toWriteFavorites.
                eventParticipantFavoritesDatabaseReference.child(eventUser.getUserKey()).setValue(toWriteFavorites())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        layoutWriteNotes.setVisibility(View.VISIBLE);
                                        isWritingFavorite = false;
                                    }
                                });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.e(TAG, "Error on Write", e);

                                if (menu != null && menu.getItem(0) != null && menu.getItem(0).getItemId() == R.id.item_favorite) {
                                    menu.getItem(0).setIcon(R.drawable.ic_heart_unfavorite_large);
                                }

                                // Clearing the guard here lets the user tap the heart again after
                                // a failed write.
                                isWritingFavorite = false;
                                eventUser.getEventNetworking().setUserIsFavorite(false);
                            }
                        });
            }
        }
        else {
            // Removal is optimistic as well: the flag, icon and notes area change at once, before
            // the server answers.
            eventUser.getEventNetworking().setUserIsFavorite(false);

            if (menu != null && menu.getItem(0) != null && menu.getItem(0).getItemId() == R.id.item_favorite) {
                menu.getItem(0).setIcon(R.drawable.ic_heart_unfavorite_large);
            }

            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layoutWriteNotes.setVisibility(View.GONE);
                }
            });

            if (eventParticipantFavoritesDatabaseReference != null) {
                // Writing null deletes the favorite node for this user in the database.
                eventParticipantFavoritesDatabaseReference.child(eventUser.getUserKey()).setValue(null)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        layoutWriteNotes.setVisibility(View.GONE);
                                        isWritingFavorite = false;
                                    }
                                });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.e(TAG, "Error on Write", e);

                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed removal restores the notes area, the filled
                                        // heart and the favorite flag, so the screen matches the
                                        // unchanged server state.
                                        layoutWriteNotes.setVisibility(View.VISIBLE);

                                        if (menu != null && menu.getItem(0) != null && menu.getItem(0).getItemId() == R.id.item_favorite) {
                                            menu.getItem(0).setIcon(R.drawable.ic_heart_favorite_large);
                                        }
                                    }
                                });

                                isWritingFavorite = false;
                                eventUser.getEventNetworking().setUserIsFavorite(true);
                            }
                        });
            }
        }
    }

    /**
     * Record stored for a favorite: the fixed method value "tapped" and a server timestamp
     * placeholder that the database replaces with its own time when the write is applied.
     */
    @Exclude
    public Map<String, Object> toWriteFavorites() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("method", "tapped");
        result.put("created_at_timestamp", ServerValue.TIMESTAMP);

        return result;
    }

    private void getProfilePoints() {
        // Does nothing when the points reference could not be resolved, leaving the placeholder
        // text.
        if (eventParticipantPointsDatabaseReference != null) {

            // Reads the shown user's node under the event's points once; each child becomes an
            // EventParticipantPoints tied to the user's key, and the LeaderboardEntryObject built
            // from that list supplies the total that is shown.
            Query getPointsQuery = eventParticipantPointsDatabaseReference.child(eventUser.getUserKey());
            getPointsQuery.keepSynced(true);
            getPointsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<EventParticipantPoints> eventParticipantPointsList = new ArrayList<>();

                            for (DataSnapshot childSnap: dataSnapshot.getChildren()) {
                                EventParticipantPoints eventParticipantPoints = new EventParticipantPoints(childSnap, eventUser.getUserKey());
                                eventParticipantPointsList.add(eventParticipantPoints);
                            }

                            leaderboardEntryObject = new LeaderboardEntryObject(eventParticipantPointsList);
                            leaderboardEntryObject.setEventUser(eventUser);

                            // Only a positive total is printed; zero, a negative total, no
                            // children or no value all show "0". Example: a total of -5 shows "0".
                            if (leaderboardEntryObject.getTotalEventUserPoints() > 0) {
                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPointsEarnedText.setText(Long.toString(leaderboardEntryObject.getTotalEventUserPoints()));
                                    }
                                });
                            }
                            else {
                                ((Activity)mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPointsEarnedText.setText("0");
                                    }
                                });
                            }
                        }
                        else {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPointsEarnedText.setText("0");
                                }
                            });
                        }
                    }
                    else {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPointsEarnedText.setText("0");
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read is only logged, so the points text keeps whatever it showed
                    // before.
                    Log.e("Points", databaseError.getMessage());
                    Log.e("Points", databaseError.getDetails());
                }
            });
        }
    }
}
