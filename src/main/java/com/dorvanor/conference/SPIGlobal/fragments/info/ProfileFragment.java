/*
 * Shows the signed-in participant's event profile from the user object held by
 * ConferenceApplication and, when the event's preferences turn them on, that user's news feed
 * posts and leaderboard points read from Firebase. onCreateView binds the views, builds the
 * storage and database references and fills the static profile fields through setProfileDetails;
 * onStart clears earlier posts and starts the reads, and onStop detaches the post listener. Posts
 * move through a chain: getNewsFeedCount stores the user's post count in size, the child listener
 * hands each post to checkLikedStatus, and that passes it to storePost. Once size posts are held,
 * the list is sorted, published to the adapter and walked by getNewsfeedImagesUrl, which attaches
 * image Uris one post at a time. newsFeedPostsList and size are the state these callbacks share.
 */
package com.dorvanor.conference.SPIGlobal.fragments.info;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.info.EditProfileActivity;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.ProfileNewsFeedAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.EventParticipantPoints;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.LeaderboardEntryObject;
import com.dorvanor.conference.SPIGlobal.models.NewsFeedPosts;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Fragment displaying the user's event profile.
 */

public class ProfileFragment extends ThemedFragment {

    /**
     * Request code for changing one's profile.
     */
    public static final int REQUEST_CODE_UPDATE_PROFILE = 1;

    /**
     * The {@link Log} tag for this {@link Fragment}.
     */
    private static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Host activity captured in onCreateView; every database callback posts its view updates
     * through its runOnUiThread, and onStop asks it whether a configuration change is under way.
     */
    private Activity mActivity;

    private View layoutInterestedTopics;
    private ImageView mProfilePhotoImage;
    private TextView mUserNameText;
    private TextView mPointsEarnedText;
    private EditText mPositionEditText;
    private EditText mEmailAddressEditText;
    private EditText mMobileNumberEditText;
    private Button mScanMyQrCodeButton;
    private FrameLayout mScanMyQrCodeLayout;

    // Social media links
    private ImageButton mFacebookLinkImageButton;
    private ImageButton mTwitterLinkImageButton;
    private ImageButton mInstagramLinkImageButton;
    private ImageButton mLinkedinLinkImageButton;

    private TextView mNoSocialMediaMessageText;
    private TextView mTopicsInterestedText;

    private LinearLayout layoutPosts;
    private LinearLayout layoutProfilePoints;

    /**
     * Built from the latest points read in getProfilePoints; its total is the number
     * mPointsEarnedText shows.
     */
    private LeaderboardEntryObject leaderboardEntryObject;

    // Posts related
    private ProgressBar progressBarPosts;
    private TextView textViewEmptyStateText;
    private RecyclerView mProfilePostsRecyclerView;

    private ProfileNewsFeedAdapter newsFeedPostsAdapter;
    /**
     * The fragment's own copy of this user's posts. storePost, the change handler and the image
     * chain each drop or replace any entry with the same news feed key before adding, so a key is
     * held once through those paths. The adapter's setData receives this list object on each
     * publish.
     */
    private List<NewsFeedPosts> newsFeedPostsList;

    /**
     * One-shot query used only to count this user's posts; the count decides whether the child
     * listener is attached at all.
     */
    private Query getNewsFeedPostCount;
    /**
     * The query and listener are created once by setNewsFeedPostListener and kept across start and
     * stop; onStop detaches the listener and getNewsFeedCount attaches it again on the next start.
     */
    private Query getNewsFeedPostsQuery;
    private ChildEventListener newsFeedPostsChildListener;

    private DatabaseReference newsFeedPostsDatabaseReference;
    private DatabaseReference eventParticipantPointsDatabaseReference;

    /**
     * Folder for the current event's post images; getNewsfeedImagesUrl looks up the post key plus
     * ".jpg" under it. It stays null if building the references in onCreateView throws first.
     */
    private StorageReference storageReference;
    private StorageReference profilePictureStorageReference;

    /**
     * Profile being shown, taken from ConferenceApplication with its key set to the Firebase uid;
     * the child listener ignores posts whose author key differs from this key.
     */
    private User eventUser;
    /**
     * Number of this user's posts found by getNewsFeedCount; storePost waits until the list holds
     * this many before publishing. onStart resets it to 0 before a new count.
     */
    long size = 0;

    /**
     * Takes no arguments; everything the fragment shows comes from ConferenceApplication and the
     * stored event preferences.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_profile),
                false);
        setHasOptionsMenu(true);
        mActivity = getActivity();
        // Keys the current user by the Firebase uid when someone is signed in; onActivityResult,
        // getProfilePoints and the post filter all read this key.
        eventUser = ConferenceApplication.getInstance().getCurrentUser();
        if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
            eventUser.setUserKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        layoutInterestedTopics = view.findViewById(R.id.layout_interested_topics);

        mProfilePhotoImage = (ImageView) view.findViewById(R.id.image_profile_photo);
        mUserNameText = (TextView) view.findViewById(R.id.text_user_name);
        mPointsEarnedText = (TextView) view.findViewById(R.id.text_points_earned);
        mPositionEditText = (EditText) view.findViewById(R.id.edit_text_position);
        mEmailAddressEditText = (EditText) view.findViewById(R.id.edit_text_email);
        mMobileNumberEditText = (EditText) view.findViewById(R.id.edit_text_mobile_number);

        mScanMyQrCodeLayout = (FrameLayout) view.findViewById(R.id.layout_scan_my_qr);
        mScanMyQrCodeButton = (Button) view.findViewById(R.id.button_scan_my_qr_code);
        mScanMyQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProfileQrCodeFragment viewProfileQrCodeFragment = ViewProfileQrCodeFragment.newInstance();
                FragmentNavigationHelper.changeFragment(ProfileFragment.this.getActivity(), viewProfileQrCodeFragment);
            }
        });

        layoutProfilePoints = (LinearLayout) view.findViewById(R.id.layout_profile_points);

        layoutPosts = (LinearLayout) view.findViewById(R.id.linear_layout_posts);

        mFacebookLinkImageButton = (ImageButton) view.findViewById(R.id.image_button_facebook_link);
        mTwitterLinkImageButton = (ImageButton) view.findViewById(R.id.image_button_twitter_link);
        mInstagramLinkImageButton =
                (ImageButton) view.findViewById(R.id.image_button_instagram_link);
        mLinkedinLinkImageButton = (ImageButton) view.findViewById(R.id.image_button_linkedin_link);

        mNoSocialMediaMessageText =
                (TextView) view.findViewById(R.id.text_empty_social_media_placeholder);
        mTopicsInterestedText = (TextView) view.findViewById(R.id.text_interested_topics);

        progressBarPosts = (ProgressBar) view.findViewById(R.id.progress_bar_posts);
        textViewEmptyStateText = (TextView) view.findViewById(R.id.textview_empty_state_text);
        mProfilePostsRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_profile_posts);
        mProfilePostsRecyclerView.setNestedScrollingEnabled(false);

        newsFeedPostsAdapter = new ProfileNewsFeedAdapter(mActivity);
        // The list starts empty here, and onStart clears it and the adapter again on every start,
        // so posts are reloaded from a fresh count each time.
        newsFeedPostsList = new ArrayList<>();
        mProfilePostsRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mProfilePostsRecyclerView.setAdapter(newsFeedPostsAdapter);

        // Any exception while building the references or filling the profile is only printed; the
        // references left unset stay null, and getNewsFeedCount and getProfilePoints check for
        // that before reading.
        try {
            storageReference = StorageHelper.getStorageRefForReadingPosts(
                    ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    ConferenceApplication.getInstance().getEvent().getEventId());
            newsFeedPostsDatabaseReference =
                    DatabaseTablesHelper.getEventPostsListDatabaseReference(
                            ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConstantsHelper.getPrefsEventId(mActivity));
            eventParticipantPointsDatabaseReference =
                    DatabaseTablesHelper.getEventParticipantPoints(
                            ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConstantsHelper.getPrefsEventId(mActivity));
            // setProfileDetails runs after the references inside the same try, so a failure
            // building any reference also skips filling the profile views.
            setProfileDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With the leaderboard on, the points row shows Loading... until getProfilePoints replaces
        // it; if that read is cancelled the text stays Loading....
        if (ConstantsHelper.getPrefsLeaderboardEnabled(mActivity)) {
            mPointsEarnedText.setText("Loading...");
            layoutProfilePoints.setVisibility(View.VISIBLE);
        } else {
            layoutProfilePoints.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Method to open a URL using a browser.
     *
     * @param url Web address to visit.
     */
    public void openWebPage(String url) {
        // The view intent is started only when some installed activity can handle it; otherwise
        // nothing happens, and no ActivityNotFoundException is raised.
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Displays the profile details to the user.
     * <p/>
     * Starting point for filling in the UI.
     */
    private void setProfileDetails() {
        // Runs of tabs and line breaks become one space, so first name "Jo\r\nAnn" and last name
        // "Lee" show as "Jo Ann Lee" on one line.
        String name = eventUser.getFirstName() + " " + eventUser.getLastName();
        mUserNameText.setText(name.replaceAll("[\\t\\n\\r]+", " "));
        mPositionEditText.setText(eventUser.getPosition() + " at " + eventUser.getCompany());
        mEmailAddressEditText.setText(eventUser.getEmail());
        mMobileNumberEditText.setText(eventUser.getContactNumber());

        // Facebook
        if (eventUser.getFacebookId() != null && eventUser.getFacebookId().length() > 0) {
            mFacebookLinkImageButton.setVisibility(View.VISIBLE);
            mFacebookLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebPage("https://www.facebook.com/" + eventUser.getFacebookId());
                }
            });
        } else {
            mFacebookLinkImageButton.setVisibility(View.GONE);
        }

        // Twitter
        if (eventUser.getTwitterScreenName() != null
                && eventUser.getTwitterScreenName().length() > 0) {
            mTwitterLinkImageButton.setVisibility(View.VISIBLE);
            mTwitterLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebPage("https://twitter.com/" + eventUser.getTwitterScreenName());
                }
            });
        } else {
            mTwitterLinkImageButton.setVisibility(View.GONE);
        }

        // Instagram
        if (eventUser.getInstagramUsername() != null
                && eventUser.getInstagramUsername().length() > 0) {
            mInstagramLinkImageButton.setVisibility(View.VISIBLE);
            mInstagramLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebPage("https://www.instagram.com/" + eventUser.getInstagramUsername());
                }
            });
        } else {
            mInstagramLinkImageButton.setVisibility(View.GONE);
        }

        // Linkedin
        if (eventUser.getLinkedinId() != null && eventUser.getLinkedinId().length() > 0) {
            mLinkedinLinkImageButton.setVisibility(View.VISIBLE);
            mLinkedinLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The LinkedIn field is passed to openWebPage as the whole address, with no
                    // base prefix, unlike the other three networks.
                    openWebPage(eventUser.getLinkedinId());
                }
            });
        } else {
            mLinkedinLinkImageButton.setVisibility(View.GONE);
        }

        // Check to see if there are any social media links to display
        if (mFacebookLinkImageButton.getVisibility() == View.GONE
                && mTwitterLinkImageButton.getVisibility() == View.GONE
                && mInstagramLinkImageButton.getVisibility() == View.GONE
                && mLinkedinLinkImageButton.getVisibility() == View.GONE) {
            // This "header" will be visible if none of the social media links were used
            mNoSocialMediaMessageText.setVisibility(View.VISIBLE);
        } else {
            mNoSocialMediaMessageText.setVisibility(View.GONE);
        }

        Log.d(TAG, "Event user chosen keywords: " + String.valueOf(eventUser.getChosenKeywords()));
        // Joins the names of the checked keywords with commas: checked A and C with unchecked B
        // gives "A, C". If none are checked the text becomes No Interested Topics; if the chosen
        // list is null or empty the text view keeps whatever it already held.
        if (eventUser.getChosenKeywords() != null && eventUser.getChosenKeywords().size() > 0) {
            // Clearing first lets the loop tell the first checked name, written alone, from later
            // ones, which get a comma in front.
            mTopicsInterestedText.setText("");
            for (Keyword k : eventUser.getChosenKeywords()) {
                Log.e("Profile", "Keyword: " + k.getName());
                if (k.isChecked()) {
                    if (mTopicsInterestedText.getText().length() > 0) {
                        mTopicsInterestedText.setText(mTopicsInterestedText.getText() + ", "
                                + k.getName());
                    } else {
                        mTopicsInterestedText.setText(k.getName());
                    }
                }
            }
            if (mTopicsInterestedText.getText().toString().trim().isEmpty()) {
                mTopicsInterestedText.setText("No Interested Topics");
            }
        }

        // The topics section is hidden only when the current event is known and its keyword list
        // is null or empty; if the application instance or the event is missing, the section stays
        // visible.
        if (ConferenceApplication.getInstance() != null &&
                ConferenceApplication.getInstance().getEvent() != null) {
            if ((ConferenceApplication.getInstance().getEvent().getEventKeywords() != null &&
                    ConferenceApplication.getInstance().getEvent().getEventKeywords().size() <= 0)
                    || ConferenceApplication.getInstance().getEvent().getEventKeywords() == null) {
                layoutInterestedTopics.setVisibility(View.GONE);
            } else {
                layoutInterestedTopics.setVisibility(View.VISIBLE);
            }
        } else {
            layoutInterestedTopics.setVisibility(View.VISIBLE);
        }

        // The photo is loaded through UiUtil with the large placeholder and the stored orientation
        // only when an image URL exists; otherwise the image view is not changed here.
        if (eventUser.getImageUrl() != null) {
            UiUtil.loadImageCircle(mActivity, eventUser.getImageUrl(),
                    R.drawable.img_placeholder_profile_photo_large, mProfilePhotoImage,
                    Integer.valueOf(eventUser.getImageOrientation()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Adds the edit-profile item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_edit_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isMenuItemHandled;
        switch (item.getItemId()) {
            // Opens EditProfileActivity for a result with from_fragment_object set to true; the
            // answer comes back to onActivityResult under REQUEST_CODE_UPDATE_PROFILE. Only this
            // item returns true, so other items are left for other handlers.
            case R.id.item_edit_profile:
                Intent i = EditProfileActivity.newIntent(getContext());
                Bundle bundle = new Bundle();
                bundle.putBoolean("from_fragment_object", true);
                i.putExtras(bundle);
                startActivityForResult(i, REQUEST_CODE_UPDATE_PROFILE);
                AnimationUtil.slideToTopTransition((AppCompatActivity) getActivity());
                isMenuItemHandled = true;
                break;
            default:
                isMenuItemHandled = false;
                Log.w(TAG, "No implementation yet for menu item: " + item.getItemId());
        }
        return isMenuItemHandled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "In onActivityResult(...)");

        // Any result other than RESULT_OK, including a cancelled edit, leaves the displayed
        // profile as it was.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case REQUEST_CODE_UPDATE_PROFILE:
                    Log.i(TAG, "User updated profile");
                    // Only reload the profile if it belongs to the logged in account
                    if (ConferenceApplication.getInstance() != null &&
                            ConferenceApplication.getInstance().getFirebaseUser() != null &&
                            ConferenceApplication.getInstance().getCurrentUser() != null &&
                            eventUser.getUserKey().equals(
                                    ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                        // Re-reads the current user from the application rather than from the
                        // returned intent, sets its key again as onCreateView does, and refills
                        // the views.
                        eventUser = ConferenceApplication.getInstance().getCurrentUser();
                        eventUser.setUserKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());
                        setProfileDetails();
                    }
                    break;
                default:
                    break;
            }
        } else {
            Log.i(TAG, "User did not update profile");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // size and the post list are reset before counting again because the listener attached
        // again by getNewsFeedCount delivers every matching post once more through onChildAdded.
        // Without the reset the list would already meet the old size and publish after the first
        // arrival.
        size = 0;
        if (newsFeedPostsList != null) {
            newsFeedPostsList.clear();
        }

        if (newsFeedPostsAdapter != null) {
            newsFeedPostsAdapter.clearData();
        }

        // Posts are only counted and shown when the newsfeed preference is on; otherwise the posts
        // section is hidden and no query runs.
        if (ConstantsHelper.getPrefsNewsfeedEnabled(mActivity)) {
            getNewsFeedCount();
            layoutPosts.setVisibility(View.VISIBLE);
        } else {
            layoutPosts.setVisibility(View.GONE);
        }

        if (ConstantsHelper.getPrefsLeaderboardEnabled(mActivity)) {
            getProfilePoints();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops post updates while the fragment is not started; getNewsFeedCount attaches the same
        // listener again on the next start.
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }

        // The cache directory is emptied only when the activity is really stopping, not during a
        // rotation or other configuration change.
        if (!mActivity.isChangingConfigurations()) {
            deleteTempFiles(mActivity.getCacheDir());
        }
    }

    /**
     * Deletes a file, or a directory after recursively deleting its contents, and returns whether
     * the final delete of the given path succeeded. Called on the cache directory, it removes the
     * files under it and then tries to remove the directory itself, which File.delete only does
     * when it is empty. Failures of single deletes are ignored.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error, in which case the contents are skipped and
            // only the delete of the path itself is tried.
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteTempFiles(f);
                    } else {
                        f.delete();
                    }
                }
            }
        }
        return file.delete();
    }

    /**
     * Reads once every post of this event whose author_id equals the signed-in uid and stores
     * their number in size. A positive count attaches the child listener, which delivers the posts
     * themselves; a null value, zero children or a cancelled read shows the empty-state text and
     * hides the progress bar.
     */
    private void getNewsFeedCount() {
        if (newsFeedPostsDatabaseReference != null) {
            getNewsFeedPostCount = newsFeedPostsDatabaseReference
                    .orderByChild("author_id")
                    .equalTo(ConferenceApplication.getInstance().getFirebaseUser().getUid());
            // keepSynced keeps this query's data up to date in the local Firebase cache, so the
            // read can also be served while offline.
            getNewsFeedPostCount.keepSynced(true);
            getNewsFeedPostCount.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<NewsFeedPosts> newsFeedSnaps = new ArrayList<>();
                            for (DataSnapshot post : dataSnapshot.getChildren()) {
                                NewsFeedPosts newsFeedSnap = new NewsFeedPosts(post);
                                newsFeedSnaps.add(newsFeedSnap);
                            }

                            // The snapshots are turned into posts here only to count them; this
                            // list is then dropped and the posts arrive again through the child
                            // listener.
                            size = newsFeedSnaps.size();

                            if (size > 0) {
                                // An existing listener is removed before adding so it is not
                                // registered twice on the query; on the first run
                                // setNewsFeedPostListener creates both the query and the listener.
                                if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
                                    getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
                                    getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
                                } else {
                                    setNewsFeedPostListener();
                                    getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
                                }
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textViewEmptyStateText.setVisibility(View.VISIBLE);
                                        progressBarPosts.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textViewEmptyStateText.setVisibility(View.VISIBLE);
                                    progressBarPosts.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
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
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewEmptyStateText.setVisibility(View.VISIBLE);
                            progressBarPosts.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the same author_id filter as the count query and the child listener that keeps
     * newsFeedPostsList in step with it. It only creates the two objects; the caller attaches the
     * listener. The add, change and remove handlers skip posts whose author key differs from
     * eventUser's key.
     */
    private void setNewsFeedPostListener() {
        getNewsFeedPostsQuery = newsFeedPostsDatabaseReference
                .orderByChild("author_id")
                .equalTo(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        newsFeedPostsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                // Each new post is tagged with eventUser as author and sent to checkLikedStatus,
                // which stores it once its like read finishes, so the list fills in whatever order
                // those reads complete.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                    if (newsFeedPosts.getAuthorKey().equals(eventUser.getUserKey())) {
                        newsFeedPosts.setAuthorUser(eventUser);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.VISIBLE);
                                textViewEmptyStateText.setVisibility(View.GONE);
                            }
                        });
                        textViewEmptyStateText.setVisibility(View.GONE);
                        checkLikedStatus(newsFeedPosts);
                    }
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBarPosts.setVisibility(View.GONE);
                            textViewEmptyStateText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                final NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                if (newsFeedPosts.getAuthorKey().equals(eventUser.getUserKey())) {
                    newsFeedPosts.setAuthorUser(eventUser);
                    // Only the first stored entry with the same key is replaced.
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {

                            // The author, the liked flag and any image Uri already downloaded are
                            // carried over from the stored copy. A fresh snapshot lacks them, and
                            // getNewsfeedImagesUrl is not run again for a change.
                            newsFeedPosts.setAuthorUser(newsFeedPostsList.get(i).getAuthorUser());
                            newsFeedPosts.setLiked(newsFeedPostsList.get(i).getLiked());
                            if (newsFeedPostsList.get(i).getImageUri() != null) {
                                newsFeedPosts.setImageUri(newsFeedPostsList.get(i).getImageUri());
                            }

                            newsFeedPostsList.set(i, newsFeedPosts);
                            break;
                        }
                    }
                    // changeData receives the merged post even when no stored copy had its key,
                    // though the list itself is then left unchanged.
                    newsFeedPostsAdapter.changeData(newsFeedPosts);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                final NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                if (newsFeedPosts.getAuthorKey().equals(eventUser.getUserKey())) {
                    // The stored post is matched by the snapshot key and removed from the list;
                    // removeData is then called on the adapter as well.
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (dataSnapshot.getKey().equals(newsFeedPostsList.get(i).getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }
                    newsFeedPostsAdapter.removeData(newsFeedPosts);
                }
            }

            // Moves are ignored; display order comes from sortByTimestamp instead.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled listener only logs; posts already shown stay as they are.
                Log.e("Pfeed Post", "DB Error Details: " + databaseError.getDetails());
                Log.e("Pfeed Post", "DB Error Message: " + databaseError.getMessage());
            }
        };
    }

    /**
     * Stores the post, dropping any earlier copy first. This keeps one entry per post key even
     * when onChildAdded delivers the same post again. size is the number of this user's posts
     * counted in getNewsFeedCount. The list is sorted and handed to the adapter only once every
     * expected post has come through here. With size 3, the first two posts are only collected
     * and the third publishes all three. Any later arrival, with the list already at or above
     * size, republishes at once.
     */
    private void storePost(NewsFeedPosts actualNewsPost) {
        for (int i = 0; i < newsFeedPostsList.size(); i++) {
            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                newsFeedPostsList.remove(i);
                break;
            }
        }

        newsFeedPostsList.add(actualNewsPost);

        if (newsFeedPostsList.size() >= size) {
            sortByTimestamp();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBarPosts.setVisibility(View.GONE);
                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                }
            });
            // Each publish starts the image lookup over at index 0, walking the list one post at a
            // time.
            getNewsfeedImagesUrl(0);
        }
    }

    /**
     * Reads once the likes stored under this post's key for the current event and marks the post
     * liked when some child key equals the signed-in uid. With or without children, the post then
     * goes to storePost; only a null snapshot skips storing.
     */
    private void checkLikedStatus(final NewsFeedPosts actualNewsPost) {
        Query getUserPostsLiked = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId())
                .child(actualNewsPost.getNewsFeedKey());
        getUserPostsLiked.keepSynced(true);
        getUserPostsLiked.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            for (DataSnapshot snaps : dataSnapshot.getChildren()) {
                                if (snaps.getKey().equals(ConferenceApplication.getInstance()
                                        .getFirebaseUser().getUid())) {
                                    actualNewsPost.setLiked(true);
                                }
                            }

                            storePost(actualNewsPost);
                        } else {
                            storePost(actualNewsPost);
                        }
                    } else {
                        storePost(actualNewsPost);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Likes", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Likes", "DB Error Message: " + databaseError.getMessage());
                // The post is still stored, as not liked, so the list can be published.
                storePost(actualNewsPost);
            }
        });
    }

    /**
     * Walks newsFeedPostsList by index, one request at a time: for the post at count it asks
     * storage for the download URL of the post key plus ".jpg", sets the Uri when one comes back,
     * then continues with count + 1 from the success or failure listener. After each step the list
     * is sorted again and republished, so images appear as they arrive. With 3 posts the calls run
     * for 0, 1 and 2; the third finds nextCount 3 not below 3 and stops.
     */
    private void getNewsfeedImagesUrl(final int count) {
        try {
            final NewsFeedPosts newsFeedPosts = newsFeedPostsList.get(count);
            StorageReference feedImagesReference = storageReference
                    .child(newsFeedPosts.getNewsFeedKey() + ".jpg");
            feedImagesReference.getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            if (uri != null) {
                                newsFeedPosts.setImageUri(uri);
                            }

                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(
                                        newsFeedPosts.getNewsFeedKey())) {
                                    // The post is removed and added again at the end; the sort
                                    // that follows puts it back in timestamp order.
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }

                            newsFeedPostsList.add(newsFeedPosts);
                            // The chain goes on while nextCount is below the current list size,
                            // which other callbacks can change between steps.
                            int nextCount = count + 1;
                            if (nextCount < newsFeedPostsList.size()) {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                getNewsfeedImagesUrl(nextCount);
                            } else {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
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
                public void onFailure(@NonNull Exception exception) {
                    // A missing image or failed lookup keeps the post without a Uri and moves on
                    // to the next index, so one failure does not end the chain.
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }

                    newsFeedPostsList.add(newsFeedPosts);
                    int nextCount = count + 1;
                    if (nextCount < newsFeedPostsList.size()) {
                        sortByTimestamp();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.GONE);
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });
                        getNewsfeedImagesUrl(nextCount);
                    } else {
                        sortByTimestamp();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.GONE);
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Reached when no post sits at count, as when the list shrank since the chain began,
            // or when building the reference fails; the chain then goes on from count + 1, or
            // publishes and stops.
            e.printStackTrace();
            int nextCount = count + 1;
            if (nextCount < newsFeedPostsList.size()) {
                sortByTimestamp();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarPosts.setVisibility(View.GONE);
                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                    }
                });
                getNewsfeedImagesUrl(nextCount);
            } else {
                sortByTimestamp();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarPosts.setVisibility(View.GONE);
                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                    }
                });
            }
        }
    }

    /**
     * Sorts newsFeedPostsList in place in reverse natural order of the timestamps, so the larger
     * timestamp comes first; a pair where either post or either timestamp is null compares as
     * equal.
     */
    private void sortByTimestamp() {
        try {
            Collections.sort(newsFeedPostsList, new Comparator<NewsFeedPosts>() {
                @Override
                public int compare(NewsFeedPosts o1, NewsFeedPosts o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.getTimestamp() != null && o2.getTimestamp() != null) {
                            return ((o2.getTimestamp().compareTo(o1.getTimestamp())));
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            // A ConcurrentModificationException from the sort is printed and the list is used as
            // it stands.
            e.printStackTrace();
        }
    }

    /**
     * Reads once every child stored under eventUser's key in the event's participant points, wraps
     * each as EventParticipantPoints and lets LeaderboardEntryObject total them. A positive total
     * is shown as its number; a zero or negative total, no data, no children or a missing
     * reference all show 0. A cancelled read only logs, leaving the text set in onCreateView.
     */
    private void getProfilePoints() {
        if (eventParticipantPointsDatabaseReference != null) {
            Query getPointsQuery = eventParticipantPointsDatabaseReference.child(eventUser.getUserKey());
            getPointsQuery.keepSynced(true);
            getPointsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<EventParticipantPoints> eventParticipantPointsList = new ArrayList<>();
                            for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                eventParticipantPointsList.add(new EventParticipantPoints(snap, eventUser.getUserKey()));
                            }

                            leaderboardEntryObject = new LeaderboardEntryObject(eventParticipantPointsList);
                            leaderboardEntryObject.setEventUser(eventUser);

                            // With entries worth 5 and 10, say, the total 15 is shown as "15"; a
                            // total of 0 falls to the branch below and shows "0".
                            if (leaderboardEntryObject.getTotalEventUserPoints() > 0) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPointsEarnedText.setText(Long.toString(
                                                leaderboardEntryObject.getTotalEventUserPoints()));
                                    }
                                });
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPointsEarnedText.setText("0");
                                    }
                                });
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPointsEarnedText.setText("0");
                                }
                            });
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPointsEarnedText.setText("0");
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Points", databaseError.getMessage());
                    Log.e("Points", databaseError.getDetails());
                }
            });
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPointsEarnedText.setText("0");
                }
            });
        }
    }
}
