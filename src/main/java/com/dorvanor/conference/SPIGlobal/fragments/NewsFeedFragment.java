/*
 * Shows the current event's news feed posts from the Firebase Realtime Database in a RecyclerView,
 * with each post filled in by a chain of one-time reads before it is displayed. onStart and
 * pull-to-refresh clear the shared list and call getNewsFeedCount, which stores the post count in
 * size and then attaches a child listener to the posts query. Each added post runs
 * checkLikedStatus, then callUserDetailsListener, then, when an author record exists,
 * getUserKeywords, and last getUserNetworking, which stores it in newsFeedPostsList. Once the list
 * holds at least size posts, it is sorted newest first and handed to the adapter. getStorageUrl
 * then walks the list one index at a time for post images, followed by the same kind of walk in
 * getUserProfilePicture for author photos. The child listener is detached in onStop and onDestroy.
 */
package com.dorvanor.conference.SPIGlobal.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.dorvanor.conference.SPIGlobal.activities.newsfeed.WritePostActivity;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.NewsFeedPostAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.EventNetworking;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.NewsFeedPosts;
import com.dorvanor.conference.SPIGlobal.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Every asynchronous callback below reads and writes the same fields: newsFeedPostsList, size and
 * the adapter. A new load must reset all three together, as onStart and the refresh listener do.
 */
public class NewsFeedFragment extends Fragment {

    public static final String TAG = NewsFeedFragment.class.getSimpleName();
    /**
     * Passed to startActivityForResult when the write-post button is tapped, and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_WRITE_POST = 101;
    public static final int REQUEST_CODE_WRITE_COMMENT = 102;
    /**
     * Number of posts found by the last count read. getUserNetworking compares the list size
     * against it to decide when the whole feed has arrived. It is reset to 0 before each reload
     * and set again when the count read returns.
     */
    long size = 0;
    /**
     * Posts that have finished the per-post read chain, kept one entry per post key. Each insert
     * first removes any entry with the same key. This list is what the adapter receives through
     * setData.
     */
    private List<NewsFeedPosts> newsFeedPostsList;

    /**
     * List to show News Feed posts
     */
    private RecyclerView recyclerView;
    /**
     * Button to write a new post
     */
    private TextView writePostButton;
    /**
     * Storage reference to get Photos
     */
    private StorageReference storageReference;
    /**
     * Database reference to get the list of new Feed posts
     */
    private DatabaseReference newsFeedPostsDatabaseReference;
    /**
     * Child event listener to listen for changes in EventPostsReference
     */
    private ChildEventListener newsFeedPostsChildListener;
    /**
     * Activity Context
     */
    private Activity mActivity;
    /**
     * View which is shown when getting data
     */
    private ProgressBar progressBar;
    /**
     * View which is shown when no data found
     */
    private TextView emptyText;
    /**
     * Gets the whole list through setData, single updates through changeData and removeData, and
     * is emptied through clearData on each reload.
     */
    private NewsFeedPostAdapter newsFeedPostsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView mProfilePhoto;
    /**
     * Query used only for the one-time count read in getNewsFeedCount.
     */
    private Query getNewsFeedPostCount;
    /**
     * Query that carries newsFeedPostsChildListener. It is kept in a field so the listener can be
     * removed from the same query in onStop, onDestroy and callNewsFeedListeners.
     */
    private Query getNewsFeedPostsQuery;

    /**
     * Creates a new instance of this fragment
     *
     * @return Fragment's instance
     */
    public static NewsFeedFragment newInstance() {
        NewsFeedFragment fragment = new NewsFeedFragment();
        return fragment;
    }

    /* Life Cycle Methods */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new empty list on each view creation, so a recreated view never shows posts from an
        // earlier load.
        newsFeedPostsList = new ArrayList<>();
        // Kept for the later database and storage callbacks, which use it for runOnUiThread, the
        // adapter and toasts.
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.fragment_news_feed, container, false);
        mProfilePhoto = view.findViewById(R.id.image_person_profile_photo);
        recyclerView = view.findViewById(R.id.recycler_view_news_feed);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyText = view.findViewById(R.id.textview_empty_text);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_newsfeed);
        // The adapter is attached to the RecyclerView here while still empty. Posts reach it only
        // after the count read and the per-post reads have finished.
        newsFeedPostsAdapter = new NewsFeedPostAdapter(mActivity);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(newsFeedPostsAdapter);
        writePostButton = view.findViewById(R.id.textview_write_post_button);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_news_feed), false);
        writePostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onActivityResult only logs the outcome. A new post reaches the list through the
                // child listener, or through the full reload in onStart when the fragment starts
                // again.
                startActivityForResult(WritePostActivity.newIntent(mActivity), REQUEST_CODE_WRITE_POST);
            }
        });

        // Both permission helpers are handed to the adapter. This method only checks the current
        // grant state and requests nothing.
        PermissionUtil readExternalStoragePermissionUtil = new
                PermissionUtil(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writeExternalStoragePermissionUtil = new
                PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        newsFeedPostsAdapter.setPermissionUtilRead(readExternalStoragePermissionUtil);
        newsFeedPostsAdapter.setPermissionUtilWrite(writeExternalStoragePermissionUtil);

        if (readExternalStoragePermissionUtil.isPermissionGranted() && writeExternalStoragePermissionUtil.isPermissionGranted()) {
            Log.d(TAG, "Permissions granted");
        }
        // The storage and database references, the profile photo and the refresh listener are set
        // up only when the application, its event and both Firebase roots exist. Otherwise
        // newsFeedPostsDatabaseReference stays null, and getNewsFeedCount and
        // callNewsFeedListeners return without reading anything.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null &&
                ConferenceApplication.getInstance().getRootFirebaseStorage() != null && ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() != null) {
            // If the storage line throws, the database line is never reached, so
            // newsFeedPostsDatabaseReference also stays null and no load takes place.
            try {
                storageReference = StorageHelper.getStorageRefForReadingPosts(
                        ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
                newsFeedPostsDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The header photo is loaded only when the current user has an image URL. Otherwise
            // the image view keeps what the layout gives it.
            if (ConferenceApplication.getInstance().getCurrentUser() != null && ConferenceApplication.getInstance().getCurrentUser().getImageUrl() != null) {
                UiUtil.loadImageCircle(mActivity, ConferenceApplication.getInstance().getCurrentUser().getImageUrl(),
                        R.drawable.img_placeholder_profile_photo_large, mProfilePhoto, ConferenceApplication.getInstance().getCurrentUser().getImageOrientation());
            }

            // A pull-to-refresh repeats the reset done in onStart, without showing the progress
            // bar. callNewsFeedListeners then detaches and re-attaches the child listener, so
            // every existing post arrives again through onChildAdded and refills the cleared list.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // size goes back to 0 here, together with the list and the adapter, so that
                    // leftovers from the previous load are not counted toward the new total.
                    size = 0;
                    if (newsFeedPostsList != null) {
                        newsFeedPostsList.clear();
                    }
                    if (newsFeedPostsAdapter != null) {
                        newsFeedPostsAdapter.clearData();
                    }
                    getNewsFeedCount();
                }
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start rebuilds the feed from scratch: clear, show the progress bar, and read the
        // count. A NullPointerException from any of these steps is logged, and the load is
        // skipped.
        try {
            size = 0;
            newsFeedPostsList.clear();
            newsFeedPostsAdapter.clearData();
            progressBar.setVisibility(View.VISIBLE);
            getNewsFeedCount();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaching here stops post events from arriving while the fragment is stopped. One-time
        // reads that have already started are not tracked in fields and can still complete.
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same removal as in onStop. Both fields stay null when the posts reference was never set,
        // so the check guards both calls.
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }
    }

    /**
     * Callback from child Activities (startActivityForResult)
     *
     * @param requestCode codes for callbacks
     * @param resultCode  result code from the child activity
     * @param data        data intent (if any) sent by the activity to this activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "In onActivityResult(...)");
        // Only the write-post code is handled here. REQUEST_CODE_WRITE_COMMENT and any other code
        // go to super.
        if (requestCode == REQUEST_CODE_WRITE_POST) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "User posted a new post");
            } else {
                Log.i(TAG, "Something went wrong in post result");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Method to call ChildEventListener for Firebase Database
     */
    private void callNewsFeedListeners() {
        // Firebase delivers onChildAdded for every existing child when a listener is attached.
        // Removing and re-adding the same listener therefore replays all posts into the list that
        // the caller has just cleared. Keeping the old attachment would deliver no existing posts,
        // and the reload would stay empty.
        if (newsFeedPostsDatabaseReference != null) {
            if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
                getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
                getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
            } else {
                // First load only: this creates the query and the listener. Both stay null if the
                // database reference was null, which the outer check has already excluded.
                setNewsFeedPostListener();
                if (getNewsFeedPostsQuery != null) {
                    getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
                }
            }
        }
    }

    /**
     * Reads the number of posts once, then attaches the post listeners or shows the empty view
     */
    private void getNewsFeedCount() {
        // With no posts reference, nothing happens. The progress bar that onStart made visible
        // stays as it is.
        if (newsFeedPostsDatabaseReference != null) {
            // Refresh is turned off while the load runs. Each ending path below turns it back on
            // and stops the refresh spinner.
            swipeRefreshLayout.setEnabled(false);
            getNewsFeedPostCount = newsFeedPostsDatabaseReference.orderByChild("created_at_timestamp");
            // keepSynced keeps this node mirrored locally, so repeated count reads can be answered
            // from the local copy.
            getNewsFeedPostCount.keepSynced(true);
            getNewsFeedPostCount.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Every outcome without posts ends the same way: the empty text shows, refresh
                    // is turned back on, and the progress bar hides.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            // For example, 5 posts under the node give size 5. The feed is first
                            // shown when getUserNetworking has stored its fifth post.
                            size = dataSnapshot.getChildrenCount();
                            if (size > 0) {
                                callNewsFeedListeners();
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        emptyText.setVisibility(View.VISIBLE);
                                        swipeRefreshLayout.setEnabled(true);
                                        swipeRefreshLayout.setRefreshing(false);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    emptyText.setVisibility(View.VISIBLE);
                                    swipeRefreshLayout.setEnabled(true);
                                    swipeRefreshLayout.setRefreshing(false);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                emptyText.setVisibility(View.VISIBLE);
                                swipeRefreshLayout.setEnabled(true);
                                swipeRefreshLayout.setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed count read ends the loading state and shows the database error text
                    // in a toast. The empty text is not shown in this case.
                    Log.e(TAG, "Post count read cancelled: " + databaseError.getMessage());
                    final String message = databaseError.getMessage();
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            swipeRefreshLayout.setEnabled(true);
                            swipeRefreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                            ToastUtil.makeToast(mActivity, message);
                        }
                    });
                }
            });
        }

    }

    /**
     * Method to set ChildEventListener on Firebase Database for News Feed Posts
     */
    private void setNewsFeedPostListener() {
        // Only builds the query and the listener. Attaching them is left to callNewsFeedListeners,
        // which calls this once, when neither exists yet.
        if (newsFeedPostsDatabaseReference != null) {
            // The ordering fixes the order in which onChildAdded events arrive. Each post then
            // waits on its own chain of reads, which can finish in any order, which is why
            // sortByTimestamp runs before each display.
            getNewsFeedPostsQuery = newsFeedPostsDatabaseReference.orderByChild("created_at_timestamp");
            newsFeedPostsChildListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        // Each post is built from the snapshot and sent into the read chain. It
                        // enters newsFeedPostsList only at the end of that chain, in
                        // getUserNetworking.
                        NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                                emptyText.setVisibility(View.GONE);
                            }
                        });
                        emptyText.setVisibility(View.GONE);
                        // Starts the per-post chain: liked state, then author, then keywords, then
                        // networking.
                        checkLikedStatus(newsFeedPosts);

                    } else {
                        // A post node with no value is treated as an empty feed: the empty text
                        // shows and loading stops.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                swipeRefreshLayout.setEnabled(true);
                                swipeRefreshLayout.setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    // The changed post is rebuilt from the snapshot, while the author, liked flag
                    // and image URI are copied from the stored entry, since those come from
                    // separate reads. When no stored entry has the key, the list is unchanged, but
                    // the new object is still passed to changeData.
                    NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                            newsFeedPosts.setAuthorUser(newsFeedPostsList.get(i).getAuthorUser());
                            newsFeedPosts.setLiked(newsFeedPostsList.get(i).getLiked());
                            if (newsFeedPostsList.get(i).getImageUri() != null) {
                                newsFeedPosts.setImageUri(newsFeedPostsList.get(i).getImageUri());
                            }
                            newsFeedPostsList.set(i, newsFeedPosts);
                            break;
                        }
                    }
                    newsFeedPostsAdapter.changeData(newsFeedPosts);
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    // The post is removed from the list by snapshot key, and the adapter gets a
                    // newly built object for the same key. size is not lowered.
                    NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (dataSnapshot.getKey().equals(newsFeedPostsList.get(i).getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }
                    newsFeedPostsAdapter.removeData(newsFeedPosts);

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("NFeed Post", "DB Error Details: " + databaseError.getDetails());
                    Log.e("NFeed Post", "DB Error Message: " + databaseError.getMessage());
                }
            };
        }
    }

    /**
     * Marks the post as liked if the current user is among its likes, then loads the author
     */
    private void checkLikedStatus(NewsFeedPosts newsFeedPosts) {
        // The likes node for a post has one child per liking user, keyed by user id. The post is
        // marked liked when one of those keys equals the signed-in user's uid. Nothing here sets
        // liked back to false. The application instance and its event must be set, because they
        // are dereferenced before the read.
        final NewsFeedPosts actualNewsPost = newsFeedPosts;
        Query getUserPostsLiked = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId()).child(newsFeedPosts.getNewsFeedKey());
        getUserPostsLiked.keepSynced(true);
        getUserPostsLiked.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Every branch with a non-null snapshot moves on to the author details, whether or
                // not the post has likes. A cancelled read moves on too, with the post not liked.
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            // The loop runs through every like without stopping at a match. A
                            // NullPointerException on one key is logged and the loop goes on.
                            for (DataSnapshot likeSnapshot : dataSnapshot.getChildren()) {
                                if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getFirebaseUser() != null) {
                                    try {
                                        if (likeSnapshot.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                                            actualNewsPost.setLiked(true);
                                        }
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            callUserDetailsListener(actualNewsPost);
                        } else {
                            callUserDetailsListener(actualNewsPost);
                        }
                    } else {
                        callUserDetailsListener(actualNewsPost);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Likes", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Likes", "DB Error Message: " + databaseError.getMessage());
                callUserDetailsListener(actualNewsPost);
            }
        });

    }

    /**
     * Loads the post author's user details, then the author's keywords
     */
    private void callUserDetailsListener(NewsFeedPosts newsFeedPosts) {
        // Every outcome of this read goes on to getUserNetworking, where the post is finally
        // stored. Any path that stopped earlier would leave the list short of size, and the feed
        // would never be shown.
        final NewsFeedPosts actualNewsPost = newsFeedPosts;
        Query getUserDetailsQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                newsFeedPosts.getAuthorKey());
        getUserDetailsQuery.keepSynced(true);
        getUserDetailsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The author user is set only when the user record exists. Without a user record
                // the post skips the keyword step and is added with no author.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // The record's key is set separately, since the User object is filled only
                    // from the node's value.
                    User user = dataSnapshot.getValue(User.class);
                    user.setUserKey(dataSnapshot.getKey());
                    actualNewsPost.setAuthorUser(user);
                    getUserKeywords(actualNewsPost);
                } else {
                    getUserNetworking(actualNewsPost);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());
                getUserNetworking(actualNewsPost);
            }
        });

    }

    /**
     * Matches the author's chosen keyword ids against the event keywords, then loads networking data
     */
    private void getUserKeywords(NewsFeedPosts newsFeedPosts) {
        // The author's keyword node has one child per chosen keyword id. Each id is looked up in
        // the event's keyword list, and the first keyword with that id is marked checked and
        // collected. For example, chosen ids x and y against event keywords x and z collect only
        // x. Ids that match nothing are dropped.
        final NewsFeedPosts actualNewsPost = newsFeedPosts;
        Query getUserKeywords = DatabaseTablesHelper.getEventUserKeywords(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId(), newsFeedPosts.getAuthorKey());
        getUserKeywords.keepSynced(true);
        getUserKeywords.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String keywordIdChosen;

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Log.e("Keywords", "User Keywords exist");
                    ArrayList<Keyword> userChosenKeywords = new ArrayList<>();
                    for (DataSnapshot keywordSnapshot : dataSnapshot.getChildren()) {
                        keywordIdChosen = keywordSnapshot.getKey();
                        // With no event keywords, the loop collects nothing, and the author gets
                        // an empty chosen list.
                        if (ConferenceApplication.getInstance().getEvent().getEventKeywords() != null
                                && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0) {
                            for (Keyword keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                                if (keyword.getKeywordId().equals(keywordIdChosen)) {
                                    keyword.setChecked(true);
                                    userChosenKeywords.add(keyword);
                                    break;
                                }
                            }
                        }
                    }
                    // getAuthorUser is not null here, because this method runs only after
                    // callUserDetailsListener has set the author.
                    actualNewsPost.getAuthorUser().setChosenKeywords(userChosenKeywords);
                    getUserNetworking(actualNewsPost);
                } else {
                    Log.e("Keywords", "No user Keywords");
                    getUserNetworking(actualNewsPost);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Keywords", databaseError.getMessage());
                Log.e("Keywords", databaseError.getDetails());
                getUserNetworking(actualNewsPost);
            }
        });
    }

    /**
     * Loads the author's networking data, stores the post in the list and shows the list once all posts arrived
     */
    private void getUserNetworking(NewsFeedPosts newsFeedPosts) {
        // Last step of the per-post chain. It reads the author's participant node under the event,
        // attaches networking data when present, and stores the post in the shared list.
        final NewsFeedPosts actualNewsPost = newsFeedPosts;
        Query getUserNetworking = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId()).child(newsFeedPosts.getAuthorKey());
        getUserNetworking.keepSynced(true);
        getUserNetworking.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // Networking data is attached only when the node has a networking child and
                    // the post has an author. The other cases store the post as it is.
                    if (dataSnapshot.hasChild("networking") && actualNewsPost.getAuthorUser() != null) {
                        actualNewsPost.getAuthorUser().setEventNetworking(new EventNetworking(dataSnapshot.child("networking")));
                        // Any stored entry with the same key is removed before the append. A post
                        // that goes through the chain twice, such as after a listener replay,
                        // therefore keeps a single entry.
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                newsFeedPostsList.remove(i);
                                break;
                            }
                        }
                        newsFeedPostsList.add(actualNewsPost);

                        // A size check rather than an equality check: with size 3, the third
                        // stored post triggers sort, display and the image pass. A post added
                        // later makes 4, which is still at least 3, so each later post triggers
                        // them again, and getStorageUrl restarts from index 0.
                        if (newsFeedPostsList.size() >= size) {
                            sortByTimestamp();
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    swipeRefreshLayout.setEnabled(true);
                                    swipeRefreshLayout.setRefreshing(false);
                                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                                }
                            });
                            // The image pass starts at index 0 of the sorted list. It fills in
                            // images one post at a time and then moves on to author photos.
                            getStorageUrl(0);
                        }

                    } else {
                        // Same store-and-check as above, without networking data.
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
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    swipeRefreshLayout.setEnabled(true);
                                    swipeRefreshLayout.setRefreshing(false);
                                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                                }
                            });
                            getStorageUrl(0);
                        }
                    }
                } else {

                    // Same store-and-check for a missing participant node or a failed read, which
                    // reaches here through onDataChange(null).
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
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                swipeRefreshLayout.setEnabled(true);
                                swipeRefreshLayout.setRefreshing(false);
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });
                        getStorageUrl(0);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Networking", databaseError.getMessage());
                Log.e("Networking", databaseError.getDetails());
                // A networking read failure still adds the post without networking data.
                onDataChange(null);
            }
        });
    }

    /**
     * Method to get Storage Urls for various News Feed Posts
     *
     * @param count index count for list of news feed posts
     */
    private void getStorageUrl(final int count) {
        // Works through the list one index at a time. The next index is requested only from the
        // callback of the current one, so at most one download-URL request runs at once. Post
        // images are looked up as the post key plus ".jpg" under the event's post storage. Entries
        // that already have an image URI are passed over. After the last index, the author photo
        // pass starts at 0.
        try {
            if (newsFeedPostsList.get(count).getImageUri() == null) {
                final NewsFeedPosts actualNewsFeedPosts = newsFeedPostsList.get(count);
                storageReference.child(actualNewsFeedPosts.getNewsFeedKey() + ".jpg").
                        getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        if (uri != null) {
                            actualNewsFeedPosts.setImageUri(uri);
                        }
                        // The post is put back at its current index, found by key. If it is no
                        // longer in the list, position stays at the list size, and it is appended.
                        int position = newsFeedPostsList.size();
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPosts.getNewsFeedKey())) {
                                newsFeedPostsList.remove(i);
                                position = i;
                                break;
                            }
                        }
                        newsFeedPostsList.add(position, actualNewsFeedPosts);
                        // The bound uses the list size at the time of the callback, so posts
                        // stored in the meantime are also visited.
                        int nextCount = count + 1;
                        if (nextCount < newsFeedPostsList.size()) {
                            getStorageUrl(nextCount);
                        } else {
                            getUserProfilePicture(0);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A missing image or failed lookup leaves the URI unset and moves on to
                        // the next index.
                        int nextCount = count + 1;
                        if (nextCount < newsFeedPostsList.size()) {
                            getStorageUrl(nextCount);
                        } else {
                            getUserProfilePicture(0);
                        }
                    }
                });
            } else {
                int nextCount = count + 1;
                if (nextCount < newsFeedPostsList.size()) {
                    getStorageUrl(nextCount);
                } else {
                    getUserProfilePicture(0);
                }
            }
        } catch (Exception e) {
            // Any exception, such as an empty list where get(0) throws, still advances. With an
            // empty list, nextCount 1 is not below 0, so getUserProfilePicture(0) is called and
            // returns at once.
            e.printStackTrace();
            int nextCount = count + 1;
            if (nextCount < newsFeedPostsList.size()) {
                getStorageUrl(nextCount);
            } else {
                getUserProfilePicture(0);
            }
        }
    }

    /**
     * Fetches the profile picture url of the post author at the given index and refreshes the list
     *
     * @param count index count for list of news feed posts
     */
    private void getUserProfilePicture(final int count) {
        // Walks the list one index at a time for posts whose author has no image URL and asks
        // storage for that user's picture URL. After each answer, success or failure, the list is
        // re-sorted and handed to the adapter again before the next index. The pass ends when
        // count reaches the list size. An exception ends it silently.
        try {
            if (count < newsFeedPostsList.size()) {
                final NewsFeedPosts actualNewsFeedPost = newsFeedPostsList.get(count);
                // Posts with no author, or whose author already has an image URL, are passed over
                // with no adapter update.
                if (actualNewsFeedPost.getAuthorUser() != null && actualNewsFeedPost.getAuthorUser().getImageUrl() == null) {
                    StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), actualNewsFeedPost.getAuthorKey())
                            .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            if (uri != null) {
                                actualNewsFeedPost.getAuthorUser().setImageUrl(uri);
                            }
                            // Same reinsert-by-key as in getStorageUrl: the post keeps its index,
                            // or is appended if it was removed meanwhile.
                            int position = newsFeedPostsList.size();
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    position = i;
                                    break;
                                }
                            }
                            newsFeedPostsList.add(position, actualNewsFeedPost);
                            int nextCount = count + 1;
                            // Both branches refresh the list on screen. Only the second goes on to
                            // the next index.
                            if (nextCount >= newsFeedPostsList.size()) {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        swipeRefreshLayout.setEnabled(true);
                                        swipeRefreshLayout.setRefreshing(false);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                            } else {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        swipeRefreshLayout.setEnabled(true);
                                        swipeRefreshLayout.setRefreshing(false);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                getUserProfilePicture(nextCount);
                            }
                        }

                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // A failed lookup leaves the author without an image URL, but it still
                            // refreshes the list and advances, so one missing photo does not stop
                            // the pass.
                            int position = newsFeedPostsList.size();
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    position = i;
                                    break;
                                }
                            }
                            newsFeedPostsList.add(position, actualNewsFeedPost);
                            int nextCount = count + 1;
                            if (nextCount >= newsFeedPostsList.size()) {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        swipeRefreshLayout.setEnabled(true);
                                        swipeRefreshLayout.setRefreshing(false);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                            } else {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        swipeRefreshLayout.setEnabled(true);
                                        swipeRefreshLayout.setRefreshing(false);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                getUserProfilePicture(nextCount);
                            }
                        }
                    });
                } else {
                    // Passed-over entries recurse straight away, without waiting for a callback.
                    getUserProfilePicture(count + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to sort news feed posts by their timestamp
     */
    private void sortByTimestamp() {
        // Sorts newest first by comparing o2 to o1. For example, timestamps 100 and 200 sort as
        // 200, then 100. A null post or timestamp compares as equal to anything.
        try {
            Collections.sort(newsFeedPostsList, new Comparator<NewsFeedPosts>() {
                @Override
                public int compare(NewsFeedPosts o1, NewsFeedPosts o2) {
                    if (o1 == null || o2 == null || o1.getTimestamp() == null || o2.getTimestamp() == null) {
                        return 0;
                    }
                    return o2.getTimestamp().compareTo(o1.getTimestamp());
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to get users reaction to Permissions requested by the App
     *
     * @param requestCode  request code (unique for each type of permission)
     * @param permissions  permissions requested by the app at runtime
     * @param grantResults result array containing users choice for each permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request codes come from PermissionUtil. A denial of either permission shows a toast.
        // A grant leads to no further step in this method.
        switch (requestCode) {
            case PermissionUtil.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (writeExternalStoragePermissionUtil.isPermissionGranted()) {

                    }
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;
            case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;
        }
    }

}
