/*
 * Shows an event's news feed from the Firebase Realtime Database, newest first, adding
 * PAGINATION_COUNT older posts each time the user scrolls to the bottom. Each page is one query
 * with a child listener. Every newly accepted post runs through a chain of single reads (liked
 * status, author, author keywords, and networking data when that preference is on) before it joins
 * newsFeedPostsList. A page is published to the adapter once the list holds as many posts as size
 * counts. Post images and author photos then come from Firebase Storage one post at a time through
 * a queue. onStart removes all listeners and reloads from the first page.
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
import com.google.android.gms.tasks.Task;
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
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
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
 * All view updates from database and storage callbacks go through mActivity.runOnUiThread, so the
 * host activity captured in onCreateView must still be present when those callbacks arrive.
 */
public class PaginatedNewsFeedFragment extends Fragment {

    public static final String TAG = PaginatedNewsFeedFragment.class.getSimpleName();

    /**
     * Request code for the write-post screen. onActivityResult handles only this code and passes
     * every other code to the superclass.
     */
    public static final int REQUEST_CODE_WRITE_POST = 101;
    public static final int REQUEST_CODE_WRITE_COMMENT = 102;

    /**
     * Host activity captured in onCreateView. Callbacks use it to post view changes to the main
     * thread and to read preferences through ConstantsHelper.
     */
    private Activity mActivity;
    /**
     * Posts node of the current event, built in onCreateView. While it is null,
     * callNewsFeedListeners starts no query.
     */
    private DatabaseReference newsFeedPostsDatabaseReference;
    /**
     * Storage folder holding post images. Each image is read as the post key plus ".jpg".
     */
    private StorageReference storageReference;

    /**
     * Parallel to newsFeedQueryList: the listener at index i is attached to the query at index i,
     * one pair per loaded page, so the lifecycle methods can detach them in pairs.
     */
    private List<ChildEventListener> newsFeedChildEventListeners;

    private TextView writePostButton;
    private ImageView mProfilePhoto;
    private TextView emptyText;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager linearLayoutManager;

    private NewsFeedPostAdapter newsFeedPostsAdapter;
    /**
     * Posts are appended in the order their lookups finish and put newest first only by
     * sortByTimestamp. Its last element is the oldest loaded post only after a sort.
     */
    private List<NewsFeedPosts> newsFeedPostsList; //This list will maintain the original list of the posts.

    /**
     * One query per page. While this list is empty, the next call to callNewsFeedListeners loads
     * the newest page instead of an older one.
     */
    private List<Query> newsFeedQueryList;


    /* Pagination Variables */
    private static final int PAGINATION_COUNT = 5;
    /**
     * Keys already accepted from any page. A key delivered again, such as the boundary post that
     * each older-page query returns, is not run through the lookup chain a second time.
     */
    private List<String> newsFeedKeyList;
    /**
     * Set while a page is loading. callNewsFeedListeners and the scroll listener start nothing new
     * until a publish or an empty result clears it.
     */
    private boolean isLoadingPosts = false;

    /**
     * Pending bounds for the index-based getStorageUrl and getUserProfilePicture. When one pass
     * ends, the next entry is taken from the front as the originalPostSize of a new pass.
     */
    private List<Integer> imageQueueListOriginalSize;
    /**
     * Posts waiting for their image lookups. loadNextImageOrPublish, and the authorless-post
     * branch, take them from the front.
     */
    private List<NewsFeedPosts> imageQueueNewsfeedPosts;
    /**
     * True while an image chain runs, so a post that finishes its lookups meanwhile is queued
     * instead of starting a second chain.
     */
    private boolean isLoadingImages = false;
    /**
     * Becomes true on the first publish. Scroll paging is ignored before that, so it cannot start
     * while the first page is still loading.
     */
    private boolean isFragmentInstantiated = false;


    private Query getNewsFeedPostCount;
    /**
     * Number of posts from the loaded pages expected in newsFeedPostsList. It rises for every
     * newly accepted key and falls when a post is removed or its author has no record. A page
     * publishes when the list size reaches it. Example: the first page accepts 5 posts, so size is
     * 5, and nothing is published until the fifth post has finished its lookups.
     */
    long size = 0;

    /**
     * Creates the fragment with no arguments. All state is set up in onCreateView.
     */
    public static PaginatedNewsFeedFragment newInstance() {
        PaginatedNewsFeedFragment fragment = new PaginatedNewsFeedFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The lists are recreated with each view, so a new view starts with no pages, no keys and
        // no queued images.
        newsFeedPostsList = new ArrayList<>();
        newsFeedChildEventListeners = new ArrayList<>();
        newsFeedQueryList = new ArrayList<>();

        newsFeedKeyList = new ArrayList<>();
        imageQueueListOriginalSize = new ArrayList<>();
        imageQueueNewsfeedPosts =new ArrayList<>();


        mActivity = getActivity();

        View view = inflater.inflate(R.layout.fragment_news_feed, container, false);
        mProfilePhoto = (ImageView) view.findViewById(R.id.image_person_profile_photo);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_news_feed);

        linearLayoutManager = new LinearLayoutManager(mActivity);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        emptyText = (TextView) view.findViewById(R.id.textview_empty_text);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_newsfeed);

        // The adapter gets the activity here and its data later through setData, changeData and
        // removeData.
        newsFeedPostsAdapter = new NewsFeedPostAdapter(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(newsFeedPostsAdapter);


        writePostButton = (TextView) view.findViewById(R.id.textview_write_post_button);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_news_feed), false);

        // Opens the write-post screen for a result. The new post reaches the feed through the
        // database listeners, since onActivityResult only logs.
        writePostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(WritePostActivity.newIntent(mActivity), REQUEST_CODE_WRITE_POST);
            }
        });

        // Both storage permission helpers are handed to the adapter. The check below only logs
        // when both permissions are already granted.
        final PermissionUtil readExternalStoragePermissionUtil = new PermissionUtil(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        final PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        newsFeedPostsAdapter.setPermissionUtilRead(readExternalStoragePermissionUtil);
        newsFeedPostsAdapter.setPermissionUtilWrite(writeExternalStoragePermissionUtil);


        if (readExternalStoragePermissionUtil.isPermissionGranted()
                && writeExternalStoragePermissionUtil.isPermissionGranted()) {
            Log.d(TAG, "Permissions granted");
        }

        // Unless the application instance, its event, its storage root and its database root all
        // exist, no references are built and no scroll listener is added.
        if (ConferenceApplication.getInstance() != null
                && ConferenceApplication.getInstance().getEvent() != null
                && ConferenceApplication.getInstance().getRootFirebaseStorage() != null
                && ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() != null) {

            // A failure here is only printed, so either reference may stay null afterwards.
            try {
                // Both references use the event id stored in preferences.
                storageReference = StorageHelper.getStorageRefForReadingPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConstantsHelper.getPrefsEventId(mActivity));
                newsFeedPostsDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The header photo is the current user's image, loaded as a circle with its stored
            // orientation. The placeholder is used until it loads.
            if (ConferenceApplication.getInstance().getCurrentUser() != null
                    && ConferenceApplication.getInstance().getCurrentUser().getImageUrl() != null) {

                UiUtil.loadImageCircle(mActivity, ConferenceApplication.getInstance().getCurrentUser().getImageUrl(), R.drawable.img_placeholder_profile_photo_large, mProfilePhoto, ConferenceApplication.getInstance().getCurrentUser().getImageOrientation());

            }

            // Pull-to-refresh is off. The feed reloads through onStart instead.
            swipeRefreshLayout.setEnabled(false);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Only downward scrolls can reach the end of the list, so upward scrolls are
                    // ignored.
                    if (dy > 0) {
                        int visibleItemCount = linearLayoutManager.getChildCount();
                        int totalItemCount = linearLayoutManager.getItemCount();
                        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                        if (!isLoadingPosts && isFragmentInstantiated) {
                            // Loads the next page when the last item is on screen. Example: 5
                            // items with the first visible at position 2 and 3 on screen gives 2 +
                            // 3 >= 5, so the next page loads. A feed showing fewer than
                            // PAGINATION_COUNT items never pages. A negative first position (no
                            // item laid out) is ignored.
                            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= PAGINATION_COUNT) {

                                callNewsFeedListeners();

                            }
                        }
                    }

                }
            });
        }

        return view;
    }

    /**
     * Restarts the feed from the newest page every time the fragment starts, including after the
     * user returns from another screen.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            // Reset together with the lists so the publish check starts from an empty count.
            size = 0;
            if (newsFeedQueryList != null
                    && newsFeedChildEventListeners != null
                    && !newsFeedQueryList.isEmpty()
                    && !newsFeedChildEventListeners.isEmpty()) {
                // Detaches every page's listener before the lists are cleared, so no old page
                // keeps feeding posts into the fresh feed.
                for (int i = 0; i < newsFeedQueryList.size(); i++) {
                    if (i < newsFeedChildEventListeners.size()) {
                        newsFeedQueryList.get(i).removeEventListener(newsFeedChildEventListeners.get(i));
                    }
                }
            }

            newsFeedPostsList.clear();
            newsFeedPostsAdapter.clearData();
            newsFeedQueryList.clear();
            newsFeedChildEventListeners.clear();

            newsFeedKeyList.clear();
            imageQueueNewsfeedPosts.clear();
            imageQueueListOriginalSize.clear();

            progressBar.setVisibility(View.VISIBLE);

            // Cleared so the call below is not refused when an earlier load was cut short by
            // onStop.
            isLoadingPosts = false;

            callNewsFeedListeners();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Detaches the listeners but keeps the lists. onStart detaches them again and then clears
        // everything.
        if (newsFeedQueryList != null
                && newsFeedChildEventListeners != null
                && !newsFeedQueryList.isEmpty()
                && !newsFeedChildEventListeners.isEmpty()) {
            for (int i = 0; i < newsFeedQueryList.size(); i++) {
                if (i < newsFeedChildEventListeners.size()) {
                    newsFeedQueryList.get(i).removeEventListener(newsFeedChildEventListeners.get(i));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same detaching as in onStop, for a fragment destroyed without a later onStart.
        if (newsFeedQueryList != null
                && newsFeedChildEventListeners != null
                && !newsFeedQueryList.isEmpty()
                && !newsFeedChildEventListeners.isEmpty()) {
            for (int i = 0; i < newsFeedQueryList.size(); i++) {
                if (i < newsFeedChildEventListeners.size()) {
                    newsFeedQueryList.get(i).removeEventListener(newsFeedChildEventListeners.get(i));
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "In onActivityResult(...)");

        // Only the write-post result is handled, and only by logging the outcome.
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

    // Method that fetches and stores newsfeed posts set to firebase listeners. As well as it fetches the most recent newsfeed posts in pagination.
    // It is launched on start and again when the last recyclerview newsfeed post is visible.
    private void callNewsFeedListeners() {
        // A call made while a page is loading is refused and logged, so two pages never load at
        // the same time.
        if (!isLoadingPosts) {
            progressBar.setVisibility(View.VISIBLE);
            isLoadingPosts = true;

            if (newsFeedPostsDatabaseReference != null) {

                // With no query launched yet, fetch the newest page; otherwise fetch the page ending at the last loaded post.
                if (newsFeedQueryList.size() <= 0) {

                    // Ordering by creation time is ascending, so the last PAGINATION_COUNT
                    // children are the newest posts.
                    Query initialNewsFeedQuery = newsFeedPostsDatabaseReference.orderByChild("created_at_timestamp").limitToLast(PAGINATION_COUNT);

                    ChildEventListener childEventListener = new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);

                                // The key check stops a post that is delivered again from running
                                // through the lookup chain twice.
                                if (!newsFeedKeyList.contains(newsFeedPosts.getNewsFeedKey())) {
                                    newsFeedKeyList.add(newsFeedPosts.getNewsFeedKey());

                                    // Counts the post before its lookups finish, so the publish
                                    // check waits for it.
                                    size++;

                                    // A post written while this listener is attached also arrives
                                    // here and pushes size past one page. That case is only
                                    // logged.
                                    if (size > PAGINATION_COUNT) {
                                        Log.e(TAG, "Original NF Post Size: " + newsFeedPostsList.size());
                                    }

                                    // Starts the asynchronous chain that ends with the post being
                                    // stored in newsFeedPostsList.
                                    checkLikedStatus(newsFeedPosts);
                                }

                                // Hides the empty text as soon as any post arrives. The progress
                                // bar stays visible until the page is published.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.VISIBLE);
                                        emptyText.setVisibility(View.GONE);
                                    }
                                });

                            } else {
                                // A child without a value shows the empty state.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                            // The author, the liked flag and the downloaded image Uri were filled
                            // in by later lookups, not from the post's snapshot. They are copied
                            // from the stored entry before it is replaced, so the updated post
                            // keeps them.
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

                            // The adapter gets the new object, which carries the fields copied
                            // from the stored entry when a match was found.
                            newsFeedPostsAdapter.changeData(newsFeedPosts);

                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                            // Built only so the adapter can identify the removed post. The list
                            // itself is matched by snapshot key.
                            NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);

                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (dataSnapshot.getKey().equals(newsFeedPostsList.get(i).getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    // Lowered so the publish check still compares against the
                                    // posts actually expected.
                                    size--;
                                    // The key is released so a later page can load the post again.
                                    newsFeedKeyList.remove(dataSnapshot.getKey());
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

                        }
                    };

                    // The listener stays attached until onStart, onStop or onDestroy removes it,
                    // so later changes and removals keep reaching this page.
                    initialNewsFeedQuery.addChildEventListener(childEventListener);
                    // Raised after the child events, so an event without posts still ends the loading.
                    initialNewsFeedQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Only the empty case is handled here. When posts are present,
                            // publishing is left to the lookup chain.
                            if (dataSnapshot == null || dataSnapshot.getChildrenCount() == 0) {
                                progressBar.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                                isLoadingPosts = false;
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // Stored at matching indexes so the lifecycle methods can detach them in
                    // pairs.
                    newsFeedChildEventListeners.add(childEventListener);
                    newsFeedQueryList.add(initialNewsFeedQuery);
                } else {
                    // Ends at the last element of newsFeedPostsList, the oldest loaded post after
                    // sortByTimestamp; its key breaks ties between equal timestamps. The query
                    // takes the PAGINATION_COUNT children up to that point, so the boundary post
                    // comes back and is skipped by the key list. Example: loaded posts with
                    // timestamps 100 to 96 give 96, 95, 94, 93 and 92; post 96 is skipped, and
                    // size goes from 5 to 9.
                    Query initialNewsFeedQuery = newsFeedPostsDatabaseReference.orderByChild("created_at_timestamp").limitToLast(PAGINATION_COUNT).endAt(newsFeedPostsList.get(newsFeedPostsList.size() - 1).getTimestamp(), newsFeedPostsList.get(newsFeedPostsList.size() - 1).getNewsFeedKey());

                    ChildEventListener childEventListener = new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);

                                // Here the views are updated for every delivered post, before the
                                // duplicate check, so the repeated boundary post also keeps the
                                // progress bar shown.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.VISIBLE);
                                        emptyText.setVisibility(View.GONE);
                                    }
                                });

                                // Only unseen keys are counted and looked up. The boundary post of
                                // each older page fails this check.
                                if (!newsFeedKeyList.contains(newsFeedPosts.getNewsFeedKey())) {
                                    newsFeedKeyList.add(newsFeedPosts.getNewsFeedKey());

                                    size++;

                                    checkLikedStatus(newsFeedPosts);
                                }


                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                            // Same carry-over of author, liked flag and image Uri as in the first
                            // page's listener, so a changed post in an older page keeps its
                            // looked-up data.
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
                            // Removes the post from the list and the adapter by key and lowers
                            // size to match.
                            NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);

                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (dataSnapshot.getKey().equals(newsFeedPostsList.get(i).getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    size--;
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

                        }
                    };

                    initialNewsFeedQuery.addChildEventListener(childEventListener);
                    // Raised after the child events; with no new post accepted, loading ends here.
                    initialNewsFeedQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Example: when every returned post was already known, size stays 5
                            // and the list holds 5, so loading ends here. Otherwise the last post
                            // to finish its lookups publishes the page and clears the flag.
                            if (newsFeedPostsList.size() >= size) {
                                progressBar.setVisibility(View.GONE);
                                isLoadingPosts = false;
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // Registered only after the listeners are attached, at matching indexes.
                    newsFeedChildEventListeners.add(childEventListener);
                    newsFeedQueryList.add(initialNewsFeedQuery);
                }
            }
        } else {
            // Reached when a scroll or start happens during a load. The request is dropped, not
            // deferred.
            Log.e(TAG, "Still loading posts");
        }
    }


    // First step of loading a news feed post: marks whether the current user liked it, then fetches the author's details,
    // which eventually leads to the post being set to the adapter.
    private void checkLikedStatus(NewsFeedPosts newsFeedPosts) {
        // Final copy for the anonymous listener. The same object travels down the whole chain and
        // is the one finally stored in the list.
        final NewsFeedPosts actualNewsPost = newsFeedPosts;

        // Likes sit under the event's likes node with one child per post. Each child of that node
        // is keyed by the id of a user who liked the post.
        Query getUserPostsLiked = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId()).child(newsFeedPosts.getNewsFeedKey());
        // keepSynced keeps this location synchronized in the local database cache.
        getUserPostsLiked.keepSynced(true);
        getUserPostsLiked.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                                if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getFirebaseUser() != null) {
                                    try {
                                        // A like counts only when its key equals the signed-in
                                        // Firebase user's uid. The flag is never set back to false
                                        // here.
                                        if (snapshot.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                                            actualNewsPost.setLiked(true);
                                        }
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Every branch moves on to the author lookup, whether or not any likes
                            // exist.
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
                // A cancelled read still continues the chain, with the post left unliked.
                callUserDetailsListener(actualNewsPost);
            }
        });
    }


    // Launches user details through their user key on the newsFeedPost. This information is essential to the adapter.
    private void callUserDetailsListener(NewsFeedPosts newsFeedPosts) {
        final NewsFeedPosts actualNewsPost = newsFeedPosts;

        // Looks up the author's user record by the author key stored on the post.
        Query getUserDetailsQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), newsFeedPosts.getAuthorKey());
        getUserDetailsQuery.keepSynced(true);
        getUserDetailsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // The snapshot key becomes the user key, since the mapped value does not carry
                    // it.
                    User user = dataSnapshot.getValue(User.class);
                    user.setUserKey(dataSnapshot.getKey());
                    actualNewsPost.setAuthorUser(user);
                    getUserKeywords(actualNewsPost);
                } else {
                    // A post whose author has no user record (or whose read is cancelled) is not
                    // shown, so it is no longer counted and the page can still be published.
                    size--;
                    // Example: a page of 5 has four posts stored and the fifth has no author
                    // record, so size drops to 4 and the page publishes now.
                    if (newsFeedPostsList.size() >= size) {
                        sortByTimestamp();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                progressBar.setVisibility(View.GONE);
                                isLoadingPosts = false;
                                isFragmentInstantiated = true;

                                newsFeedPostsAdapter.setData(newsFeedPostsList);

                            }
                        });

                        // Starts images for the first queued post. The authorless post is never
                        // stored or queued.
                        if (!isLoadingImages && !imageQueueNewsfeedPosts.isEmpty()) {
                            getStorageUrl(imageQueueNewsfeedPosts.remove(0));
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());
                // Passes null so the no-record branch runs and the page can still complete.
                onDataChange(null);
            }
        });
    }

    /**
     * Third step of the chain: attaches the author's chosen keywords, then either stores the post
     * or hands it to getUserNetworking, depending on the networking preference.
     */
    private void getUserKeywords(final NewsFeedPosts newsFeedPosts) {
        final NewsFeedPosts actualNewsPost = newsFeedPosts;

        // Reads the author's keywords for this event. Each child key is a keyword id.
        Query getUserKeywords = DatabaseTablesHelper.getEventUserKeywords(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(),newsFeedPosts.getAuthorKey());
        getUserKeywords.keepSynced(true);
        getUserKeywords.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot!=null && dataSnapshot.getValue()!=null){
                    Log.e("Keywords", "User Keywords exist");
                    ArrayList<Keyword> userChosenKeywords = new ArrayList<>();
                    for(DataSnapshot keywordDataSnapshot: dataSnapshot.getChildren()){
                        String keywordIdChosen = keywordDataSnapshot.getKey();
                        // Each chosen id is matched against the event's keyword list. Ids not
                        // found there, or an event without keywords, add nothing.
                        if(ConferenceApplication.getInstance().getEvent().getEventKeywords()!=null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size()>0){
                            for(Keyword keyword: ConferenceApplication.getInstance().getEvent().getEventKeywords()){
                                if(keyword.getKeywordId().equals(keywordIdChosen)){
                                    userChosenKeywords.add(keyword);
                                    break;
                                }
                            }
                        }
                    }
                    // The author was set by callUserDetailsListener, which is the only caller of
                    // this method.
                    actualNewsPost.getAuthorUser().setChosenKeywords(userChosenKeywords);

                    // With networking off, the post is stored right here. With networking on,
                    // getUserNetworking adds networking data first and then stores it.
                    if(!ConstantsHelper.getPrefsNetworkingEnabled(mActivity)){
                        // Removes any entry with the same key before appending, so the list holds
                        // one entry per post.
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                newsFeedPostsList.remove(i);
                                break;
                            }
                        }

                        newsFeedPostsList.add(actualNewsPost);

                        // The page publishes once every expected post is stored; posts that finish
                        // earlier wait in the image queue. Example: with size 5, the third
                        // finished post sees 3 < 5 and is queued. The fifth sees 5 >= 5,
                        // publishes, and starts its own images, and the four queued posts follow.
                        if (newsFeedPostsList.size() >= size) {
                            sortByTimestamp();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    progressBar.setVisibility(View.GONE);
                                    isLoadingPosts = false;
                                    isFragmentInstantiated = true;

                                    newsFeedPostsAdapter.setData(newsFeedPostsList);

                                }
                            });

                            // When an image chain is already running, this post joins the queue
                            // that chain is draining.
                            if (!isLoadingImages) {
                                getStorageUrl(actualNewsPost);
                            } else {
                                imageQueueNewsfeedPosts.add(actualNewsPost);
                            }
                        } else {
                            imageQueueNewsfeedPosts.add(actualNewsPost);
                        }
                    }else{
                       getUserNetworking(actualNewsPost);
                    }


                }else{
                    // Without keywords the author gets no chosen-keyword list from here, and the
                    // post goes through the same storing step.
                    if(!ConstantsHelper.getPrefsNetworkingEnabled(mActivity)){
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

                                    progressBar.setVisibility(View.GONE);
                                    isLoadingPosts = false;
                                    isFragmentInstantiated = true;

                                    newsFeedPostsAdapter.setData(newsFeedPostsList);

                                }
                            });

                            if (!isLoadingImages) {
                                getStorageUrl(actualNewsPost);
                            } else {
                                imageQueueNewsfeedPosts.add(actualNewsPost);
                            }
                        } else {
                            imageQueueNewsfeedPosts.add(actualNewsPost);
                        }
                    }else{
                        getUserNetworking(actualNewsPost);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Keywords", databaseError.getMessage());
                Log.e("Keywords", databaseError.getDetails());

                // A cancelled keyword read continues exactly like missing keywords.
                if(!ConstantsHelper.getPrefsNetworkingEnabled(mActivity)){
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

                                progressBar.setVisibility(View.GONE);
                                isLoadingPosts = false;
                                isFragmentInstantiated = true;

                                newsFeedPostsAdapter.setData(newsFeedPostsList);

                            }
                        });

                        if (!isLoadingImages) {
                            getStorageUrl(actualNewsPost);
                        } else {
                            imageQueueNewsfeedPosts.add(actualNewsPost);
                        }
                    } else {
                        imageQueueNewsfeedPosts.add(actualNewsPost);
                    }
                }else{
                    getUserNetworking(actualNewsPost);
                }
            }
        });
    }

    /**
     * Last optional step of the chain: attaches the author's networking data for this event when
     * it exists, then stores the post and runs the same publish check as getUserKeywords.
     */
    private void getUserNetworking(final NewsFeedPosts newsFeedPosts) {
        final NewsFeedPosts actualNewsPost = newsFeedPosts;

        // Reads the author's participant entry under the event's participants node.
        Query getUserNetworking  = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId()).child(newsFeedPosts.getAuthorKey());
        getUserNetworking.keepSynced(true);
        getUserNetworking.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot!=null && dataSnapshot.getValue()!=null){
                    // When present, the networking child is parsed into EventNetworking on the
                    // author. Every branch then stores the post the same way.
                    if(dataSnapshot.hasChild("networking")){
                        actualNewsPost.getAuthorUser().setEventNetworking(new EventNetworking(dataSnapshot.child("networking")));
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

                                    progressBar.setVisibility(View.GONE);
                                    isLoadingPosts = false;
                                    isFragmentInstantiated = true;

                                    newsFeedPostsAdapter.setData(newsFeedPostsList);

                                }
                            });

                            if (!isLoadingImages) {
                                getStorageUrl(actualNewsPost);
                            } else {
                                imageQueueNewsfeedPosts.add(actualNewsPost);
                            }
                        } else {
                            imageQueueNewsfeedPosts.add(actualNewsPost);
                        }

                    }else{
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

                                    progressBar.setVisibility(View.GONE);
                                    isLoadingPosts = false;
                                    isFragmentInstantiated = true;

                                    newsFeedPostsAdapter.setData(newsFeedPostsList);

                                }
                            });

                            if (!isLoadingImages) {
                                getStorageUrl(actualNewsPost);
                            } else {
                                imageQueueNewsfeedPosts.add(actualNewsPost);
                            }
                        } else {
                            imageQueueNewsfeedPosts.add(actualNewsPost);
                        }
                    }

                }else{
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

                                progressBar.setVisibility(View.GONE);
                                isLoadingPosts = false;
                                isFragmentInstantiated = true;

                                newsFeedPostsAdapter.setData(newsFeedPostsList);

                            }
                        });

                        if (!isLoadingImages) {
                            getStorageUrl(actualNewsPost);
                        } else {
                            imageQueueNewsfeedPosts.add(actualNewsPost);
                        }
                    } else {
                        imageQueueNewsfeedPosts.add(actualNewsPost);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Networking", databaseError.getMessage());
                Log.e("Networking", databaseError.getDetails());
                // The post is still added, without networking data, so the page can be published.
                onDataChange(null);
            }
        });
    }


    /**
     * First step of the image chain for one post: gets the post image's download Uri, then moves
     * on to the author photo. A failed image lookup still moves on, so the queue keeps draining.
     */
    private void getStorageUrl(NewsFeedPosts newsFeedPosts) {
        try {
            // Marks the chain as running so posts that finish meanwhile are queued instead of
            // starting another chain.
            if (!isLoadingImages) {
                isLoadingImages = true;
            }

            // A Uri carried over by onChildChanged is reused without a new lookup.
            if (newsFeedPosts.getImageUri() == null) {

                // Post images are stored as the post key plus ".jpg" under the post storage
                // folder.
                Task<Uri> downloadUrlTask = storageReference.child(newsFeedPosts.getNewsFeedKey() + ".jpg").getDownloadUrl();

                final NewsFeedPosts actualNewsFeedPosts = newsFeedPosts;

                downloadUrlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        if (uri != null) {
                            actualNewsFeedPosts.setImageUri(uri);
                        }

                        try {
                            // Writes the updated object back at the entry with the same key. An
                            // exception while scanning is only printed, so the chain still goes
                            // on.
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPosts.getNewsFeedKey())) {
                                    newsFeedPostsList.set(i, actualNewsFeedPosts);
                                    break;
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        getUserProfilePicture(actualNewsFeedPosts);

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        getUserProfilePicture(actualNewsFeedPosts);
                    }
                });
            } else {
                getUserProfilePicture(newsFeedPosts);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second image step: fetches the author photo Uri from the users storage folder, but only when
     * the author exists and has no image URL. Both success and failure then call
     * loadNextImageOrPublish.
     */
    private void getUserProfilePicture(final NewsFeedPosts newsFeedPosts) {

        if (newsFeedPosts.getAuthorUser() != null && newsFeedPosts.getAuthorUser().getImageUrl() == null) {
            final NewsFeedPosts actualNewsFeedPost = newsFeedPosts;

            Task<Uri> downloadUrlTask = StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), newsFeedPosts.getAuthorKey()).getDownloadUrl();

            downloadUrlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {

                    if (uri != null) {
                        // The author's image URL is set from the storage Uri so the adapter can
                        // load it.
                        actualNewsFeedPost.getAuthorUser().setImageUrl(uri);
                    }

                    try {
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey())) {
                                newsFeedPostsList.set(i, actualNewsFeedPost);
                                break;
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    loadNextImageOrPublish();


                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                    try {
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey())) {
                                newsFeedPostsList.set(i, actualNewsFeedPost);
                                break;
                            }
                        }
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }

                    loadNextImageOrPublish();

                }
            });
        } else {
            loadNextImageOrPublish();
        }


    }


    /**
     * Each finished post starts the next queued one, so the queue drains one pair of storage
     * lookups at a time. With the queue empty, the busy flag is cleared and the list republished.
     */
    private void loadNextImageOrPublish() {
        if (!imageQueueNewsfeedPosts.isEmpty()) {
            getStorageUrl(imageQueueNewsfeedPosts.remove(0));
        } else {
            // Only an empty queue ends the chain. It clears the flag and publishes the list again
            // with the fetched images set.
            isLoadingImages = false;
            sortByTimestamp();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                }
            });
        }
    }

    /**
     * Index-based variant: walks newsFeedPostsList from count up to, but not including,
     * originalPostSize, fetching missing post images one after another. Then it starts
     * getUserProfilePicture at index 0 with the same bound. Success, failure, an existing Uri and
     * a caught exception each advance to the next index.
     */
    private void getStorageUrl(int count, int originalPostSize) {

        try {
            if (!isLoadingImages) {
                isLoadingImages = true;
            }

            if (newsFeedPostsList.get(count).getImageUri() == null) {
                final NewsFeedPosts actualNewsFeedPosts = newsFeedPostsList.get(count);
                final int finalOriginalPostSize = originalPostSize;
                final int finalCount = count;


                Task<Uri> downloadUrlTask = storageReference.child(newsFeedPostsList.get(count).getNewsFeedKey() + ".jpg").getDownloadUrl();

                downloadUrlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        if (uri != null) {
                            actualNewsFeedPosts.setImageUri(uri);
                        }

                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPosts.getNewsFeedKey())) {
                                newsFeedPostsList.set(i, actualNewsFeedPosts);
                                break;
                            }
                        }

                        // Example: originalPostSize 3 walks indexes 0, 1 and 2, then starts author
                        // photos at index 0.
                        int nextCount = finalCount + 1;

                        if (nextCount < finalOriginalPostSize) {
                            getStorageUrl(nextCount, finalOriginalPostSize);
                        } else {
                            getUserProfilePicture(0, finalOriginalPostSize);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {

                        int nextCount = finalCount + 1;

                        if (nextCount < finalOriginalPostSize) {
                            getStorageUrl(nextCount, finalOriginalPostSize);
                        } else {
                            getUserProfilePicture(0, finalOriginalPostSize);
                        }
                    }
                });
            } else {
                int nextCount = count + 1;

                if (nextCount < originalPostSize) {
                    getStorageUrl(nextCount, originalPostSize);
                } else {
                    getUserProfilePicture(0, originalPostSize);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            int nextCount = count + 1;

            if (nextCount < originalPostSize) {
                getStorageUrl(nextCount, originalPostSize);
            } else {
                getUserProfilePicture(0, originalPostSize);
            }
        }
    }

    /**
     * Walks indexes from count toward originalPostSize fetching author photos. At the bound it
     * sorts and publishes, then takes the next bound from imageQueueListOriginalSize, or clears
     * isLoadingImages when none is left.
     */
    private void getUserProfilePicture(int count, int originalPostSize) {
        try {
            // An index past the end of the list stops the walk without publishing.
            if (count < newsFeedPostsList.size()) {
                final NewsFeedPosts actualNewsFeedPost = newsFeedPostsList.get(count);
                final int finalOriginalPostSize = originalPostSize;
                final int finalCount = count;

                if (actualNewsFeedPost.getAuthorUser() != null && actualNewsFeedPost.getAuthorUser().getImageUrl() == null) {
                    Task<Uri> downloadUrlTask = StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), actualNewsFeedPost.getAuthorKey()).getDownloadUrl();

                    downloadUrlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {

                            if (uri != null) {
                                actualNewsFeedPost.getAuthorUser().setImageUrl(uri);
                            }

                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey())) {
                                    newsFeedPostsList.set(i, actualNewsFeedPost);
                                    break;
                                }
                            }

                            int nextCount = finalCount + 1;

                            // Reaching the bound means every index of this pass has been visited.
                            if (nextCount >= finalOriginalPostSize) {

                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });

                                if (!imageQueueListOriginalSize.isEmpty()) {
                                    int nextQueue = imageQueueListOriginalSize.remove(0);
                                    getStorageUrl(0, nextQueue);
                                } else {
                                    isLoadingImages = false;
                                }

                            } else {
                                getUserProfilePicture(nextCount, finalOriginalPostSize);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey())) {
                                    newsFeedPostsList.set(i, actualNewsFeedPost);
                                    break;
                                }
                            }

                            int nextCount = finalCount + 1;

                            if (nextCount >= finalOriginalPostSize) {

                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });

                                if (!imageQueueListOriginalSize.isEmpty()) {
                                    int nextQueue = imageQueueListOriginalSize.remove(0);
                                    getStorageUrl(0, nextQueue);
                                } else {
                                    isLoadingImages = false;
                                }

                            } else {
                                getUserProfilePicture(nextCount, finalOriginalPostSize);
                            }
                        }
                    });
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts newsFeedPostsList in place, newest first. Posts missing a timestamp compare as equal
     * to every other post. A concurrent change during the sort is only printed.
     */
    private void sortByTimestamp() {
        try {
            // Sort in reverse chronological order
            Collections.sort(newsFeedPostsList, new Comparator<NewsFeedPosts>() {
                @Override
                public int compare(NewsFeedPosts o1, NewsFeedPosts o2) {
                    if (o1 != null && o2 != null && o1.getTimestamp() != null && o2.getTimestamp() != null) {
                        // Comparing o2 to o1 reverses the natural order, so larger timestamps come
                        // first.
                        return o2.getTimestamp().compareTo(o1.getTimestamp());
                    } else {
                        return 0;
                    }
                }
            });
        }catch (ConcurrentModificationException e){
            e.printStackTrace();
        }
    }

    /**
     * Handles answers to the storage permission requests. A denial of either permission only shows
     * a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Once read access is granted, the write permission is checked next through a
                    // new helper.
                    PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    writeExternalStoragePermissionUtil.isPermissionGranted();

                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;

            }

            // A granted write permission needs no further step here.
            case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;

            }

            default:
                break;
        }
    }

}
