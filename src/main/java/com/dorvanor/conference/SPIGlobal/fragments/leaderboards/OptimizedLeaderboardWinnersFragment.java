/*
 * Loads an event's participant entries from the Firebase Realtime Database, attaches each
 * participant's user record and profile image URL, sorts the entries by total points and hands
 * them to a RecyclerView adapter. onCreateView starts the work by reading participants in
 * key-ordered pages of 100. After the last page, one of two paths runs: if the first page was also
 * the last, each user's details are read one at a time; otherwise the user list is read in
 * key-ordered pages. Each network step calls the next from its completion callback, so the reads
 * run one after another, and all of them read and replace the shared
 * leaderboardEntryObjectArrayList field. Once user data is in, the list is sorted and shown, then
 * image URLs are fetched one entry at a time and the list is sorted and shown again.
 */
package com.dorvanor.conference.SPIGlobal.fragments.leaderboards;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StreamDownloadTask;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.pageadapters.LeaderboardPageAdapter;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.LeaderboardWinnersAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DateFormatUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ExifUtil;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.LeaderboardEntryObject;
import com.dorvanor.conference.SPIGlobal.models.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class OptimizedLeaderboardWinnersFragment extends Fragment {

    /**
     * Entries gathered across all pages. Each page handler replaces this field with a filtered
     * copy. Later steps walk it by index, so after a sort the sorted order decides which entry
     * each chained call works on.
     */
    private ArrayList<LeaderboardEntryObject> leaderboardEntryObjectArrayList;
    /**
     * Users matched to entries by callUsersList. Its size serves both as the number of entries
     * matched so far and as the index that picks the key where the next user page starts.
     */
    private List<User> userList;

    private RecyclerView recyclerView;
    private LeaderboardWinnersAdapter leaderboardUsersAdapter;

    private Activity mActivity;
    private TextView emptyText;

    private ProgressBar progressBar;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private LeaderboardPageAdapter leaderboardPageAdapter;

    /**
     * Stays null when the lookup in onCreateView throws, and then no loading starts at all.
     */
    private DatabaseReference eventParticipantDatabaseReference;

    public OptimizedLeaderboardWinnersFragment() {
    }

    /**
     * Sets no arguments bundle, so onCreate finds no arguments and reads no list.
     */
    public static OptimizedLeaderboardWinnersFragment newInstance() {
        OptimizedLeaderboardWinnersFragment fragment = new OptimizedLeaderboardWinnersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            leaderboardEntryObjectArrayList = getArguments().getParcelableArrayList("leadership_object");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_winners_leaderboards, container, false);

        mActivity = getActivity();

        // The reference is built from the root database reference and the event id kept in
        // preferences. Any exception is only printed, which leaves the reference null and skips
        // the load further down.
        try {
            eventParticipantDatabaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Winners", false);

        // New empty lists on every view creation, so a recreated view loads from scratch instead
        // of adding to the entries of an earlier view.
        leaderboardEntryObjectArrayList = new ArrayList<>();
        userList = new ArrayList<>();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_leaderboard);
        emptyText = (TextView) view.findViewById(R.id.textview_empty_state_text);

        // The adapter starts with no data; setupViewPager gives it the list once loading finishes.
        leaderboardUsersAdapter = new LeaderboardWinnersAdapter(mActivity);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(leaderboardUsersAdapter);

        if (eventParticipantDatabaseReference != null) {
            // The first request has no start key. Every later page asks for 100 children and
            // passes the key where the previous page ended.
            getPaginatedEventParticipants(100, null);
        }

        return view;
    }

    /**
     * Reads event participants in key order, maxCount at a time, and turns each child into an
     * entry. After every page the whole accumulated list is filtered again. A page with fewer than
     * maxCount children ends paging. Which step runs next depends on which branch read that final
     * page: the first-page branch goes to callUserDetailsListener, and the later-page branch goes
     * to callUsersList. If no entries are left, the empty-state text is shown instead.
     */
    private void getPaginatedEventParticipants(final int maxCount, @Nullable final String dataKey) {
        //get all users

        if (dataKey != null) {
            // startAt is inclusive, so this page begins with the entry whose key ended the
            // previous page; that child is read again but skipped below.
            Query getUserListDatabaseReference = eventParticipantDatabaseReference
                    .orderByKey()
                    .startAt(dataKey)
                    .limitToFirst(maxCount);
            getUserListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A snapshot with no value starts neither another page nor a next step.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        String lastKey = null;
                        for (DataSnapshot post : dataSnapshot.getChildren()) {
                            lastKey = post.getKey();
                            if (lastKey.equals(dataKey)) {
                                continue;
                            }
                            LeaderboardEntryObject leaderboardEntryObject = new LeaderboardEntryObject(post);
                            leaderboardEntryObjectArrayList.add(leaderboardEntryObject);
                        }
                        // The filter receives a copy of everything gathered so far, including
                        // entries kept from earlier pages, and its result becomes the new list.
                        leaderboardEntryObjectArrayList = LeaderboardEntryObject.filterLeaderboardList(new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList), true);
                        if (dataSnapshot.getChildrenCount() >= maxCount) {
                            // A full page (at least maxCount children) means more may follow. The
                            // next page starts at the key of the last child read, whether or not
                            // the filter kept it. After the first call, pages
                            // are always 100. Example, with keys as positions and the filter
                            // keeping everything: 250 participants give pages 1–100, 100–199 and
                            // 199–250. The last page has 52 children, which ends the loop.
                            getPaginatedEventParticipants(100, lastKey);
                        } else {
                            // Paging is over. User records are read in bulk from the user list,
                            // starting at the first entry's user key, so users whose keys sort
                            // before it are never read.
                            if (leaderboardEntryObjectArrayList.size() > 0) {
                                callUsersList(100, leaderboardEntryObjectArrayList.get(0).getEventuserKey());
                            } else {
                                // The view changes go through runOnUiThread, so they happen on the
                                // main thread whichever thread delivers the callback.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed page read stops paging and shows the empty-state text.
                    Log.e("Winner", databaseError.getMessage());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        } else {
            // First page: with no start key, the read begins at the smallest key.
            Query getUserListDatabaseReference = eventParticipantDatabaseReference
                    .orderByKey()
                    .limitToFirst(maxCount);
            getUserListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        String lastKey = null;
                        for (DataSnapshot post : dataSnapshot.getChildren()) {
                            lastKey = post.getKey();
                            LeaderboardEntryObject leaderboardEntryObject = new LeaderboardEntryObject(post);
                            leaderboardEntryObjectArrayList.add(leaderboardEntryObject);
                        }
                        leaderboardEntryObjectArrayList = LeaderboardEntryObject.filterLeaderboardList(new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList), true);
                        // Uses the same page-size test as the later-page branch, so a first page
                        // of 100 or more continues from its last key through that branch.
                        if (dataSnapshot.getChildrenCount() >= maxCount) {
                            getPaginatedEventParticipants(100, lastKey);
                        } else {
                            if (leaderboardEntryObjectArrayList.size() > 0) {
                                // Everything fit in one page, so each entry's user record is
                                // fetched on its own by key rather than by paging through the user
                                // list.
                                callUserDetailsListener(0);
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
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Winner", databaseError.getMessage());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads the user list in key order, maxCount per page, starting at uid, and attaches each user
     * whose key matches an entry's user key. Matching is a linear scan over the entries, so each
     * user costs up to one pass over the list. Each user is added to userList at most once per
     * read, because the scan stops at the first match. Paging goes on while fewer users than
     * entries have been matched.
     */
    private void callUsersList(final int maxCount, @Nullable final String uid) {
        if (uid != null) {
            Query getUserListDatabaseReference = DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()).orderByKey().startAt(uid).limitToFirst(maxCount);
            getUserListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                            User eventUser = userSnapshot.getValue(User.class);
                            // startAt includes uid, so on later pages the first child repeats the
                            // user that ended the previous page, and that child is skipped. On the
                            // first page userList is still empty, so uid's own record is kept.
                            if (eventUser != null && (userList.isEmpty() || !userSnapshot.getKey().equals(uid))) {
                                eventUser.setUserKey(userSnapshot.getKey());
                                for (int innerCount = 0; innerCount < leaderboardEntryObjectArrayList.size(); innerCount++) {
                                    if (leaderboardEntryObjectArrayList.get(innerCount) != null && leaderboardEntryObjectArrayList.get(innerCount).getEventuserKey().equals(eventUser.getUserKey())) {
                                        leaderboardEntryObjectArrayList.get(innerCount).setEventUser(eventUser);
                                        userList.add(eventUser);
                                        break;
                                    }
                                }
                            }
                        }
                        // The next start key comes from the entry at position nextCount - 1, not
                        // from the last user read. Example: with 150 entries and 100 users matched
                        // so far, nextCount is 100 and the next page starts at entry 99's user
                        // key.
                        int nextCount = userList.size();
                        if (nextCount < leaderboardEntryObjectArrayList.size()) {
                            callUsersList(100, leaderboardEntryObjectArrayList.get(nextCount - 1).getEventuserKey());
                        } else {
                            // All entries are matched: the list is sorted by points, the progress
                            // bar is hidden, the list is shown, and then the image URL chain
                            // starts at the first entry.
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                            getImageUri(0);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed read still sorts and shows whatever was matched so far, then moves
                    // on to the images.
                    Log.e("Winner", databaseError.getMessage());
                    sortByPoints();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    setupViewPager(mViewPager);
                    getImageUri(0);
                }
            });
        } else {
            // Without a start key the read begins at the smallest user key, and every user record
            // read can be matched.
            Query getUserListDatabaseReference = DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()).orderByKey().limitToFirst(maxCount);
            getUserListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                            User eventUser = userSnapshot.getValue(User.class);
                            if (eventUser != null) {
                                eventUser.setUserKey(userSnapshot.getKey());
                                for (int innerCount = 0; innerCount < leaderboardEntryObjectArrayList.size(); innerCount++) {
                                    if (leaderboardEntryObjectArrayList.get(innerCount) != null && leaderboardEntryObjectArrayList.get(innerCount).getEventuserKey().equals(eventUser.getUserKey())) {
                                        leaderboardEntryObjectArrayList.get(innerCount).setEventUser(eventUser);
                                        userList.add(eventUser);
                                        break;
                                    }
                                }
                            }
                        }
                        int nextCount = userList.size();
                        if (nextCount < leaderboardEntryObjectArrayList.size()) {
                            callUsersList(100, leaderboardEntryObjectArrayList.get(nextCount - 1).getEventuserKey());
                        } else {
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                            getImageUri(0);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Reloads from scratch. It clears both lists, then asks for the 20 participants with the
     * largest won_at_timestamp values; the database returns them in ascending order of that field.
     * keepSynced keeps this query's data synced in the local cache. The filtered entries then go
     * through callUserDetailsListener, and if none are left the empty-state text is shown.
     */
    private void getAllEventParticipants() {
        progressBar.setVisibility(View.VISIBLE);
        userList.clear();
        leaderboardEntryObjectArrayList.clear();
        Query getAllEventParticipants = eventParticipantDatabaseReference.orderByChild("won_at_timestamp").limitToLast(20);
        getAllEventParticipants.keepSynced(true);
        getAllEventParticipants.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    for (DataSnapshot post : dataSnapshot.getChildren()) {
                        LeaderboardEntryObject leaderboardEntryObject = new LeaderboardEntryObject(post);
                        leaderboardEntryObjectArrayList.add(leaderboardEntryObject);
                    }
                    leaderboardEntryObjectArrayList = LeaderboardEntryObject.filterLeaderboardList(new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList), true);
                    if (leaderboardEntryObjectArrayList.size() > 0) {
                        callUserDetailsListener(0);
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    // When there is no data at all, only the progress bar is hidden, and the
                    // empty-state text keeps its current visibility.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Winner", databaseError.getDetails());
                Log.e("Winner", databaseError.getMessage());

            }
        });
    }

    /**
     * Fetches the user record for the entry at index count, attaches it, then calls itself with
     * count + 1, so the reads run one after another in list order. A failed read skips that entry
     * and goes on. After the last entry the list is sorted, shown and passed to the image URL
     * chain. A count at or past the list size does nothing.
     */
    private void callUserDetailsListener(final int count) {
        //get user detail for each user
        if (count < leaderboardEntryObjectArrayList.size()) {
            try {
                Query getUserDetailsQUery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                // keepSynced is applied to each user's own details path, so each of these reads is
                // kept synced in the local cache.
                getUserDetailsQUery.keepSynced(true);
                getUserDetailsQUery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (leaderboardEntryObjectArrayList.get(count) != null) {
                            // getValue(User.class) gives null when the node holds no data, so an
                            // entry can end up with no user attached. getImageUri checks for that
                            // before using the user.
                            leaderboardEntryObjectArrayList.get(count).setEventUser(dataSnapshot.getValue(User.class));
                        }

                        int nextCount = count + 1;

                        if (nextCount < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(nextCount);
                        } else {
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                            getImageUri(0);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("User Detail", "DB Error Details: " + databaseError.getDetails());
                        Log.e("User Detail", "DB Error Message: " + databaseError.getMessage());

                        int nextCount = count + 1;

                        if (nextCount < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(nextCount);
                        } else {
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                            getImageUri(0);
                        }
                    }
                });
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the storage download URL for each entry's user image, one entry at a time in the
     * list's current points-sorted order, and stores the URL on the attached user. Both success
     * and failure move on to the next index. After the last entry the list is sorted and passed to
     * the adapter again, so the adapter gets the URLs.
     */
    private void getImageUri(final int count) {
        try {
            if (count < leaderboardEntryObjectArrayList.size()) {
                StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(count).getEventuserKey()).getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                // Checked again because the callback arrives later and reads
                                // whatever list the field holds at that moment.
                                if (count < leaderboardEntryObjectArrayList.size()) {
                                    if (uri != null) {
                                        if (count < leaderboardEntryObjectArrayList.size() && leaderboardEntryObjectArrayList.get(count).getEventUser() != null) {
                                            // An entry with no user record gets no URL but still
                                            // moves the chain forward.
                                            leaderboardEntryObjectArrayList.get(count).getEventUser().setImageUrl(uri);
                                        }

                                    }

                                    int nextCount = count + 1;

                                    if (nextCount < leaderboardEntryObjectArrayList.size()) {
                                        getImageUri(nextCount);
                                    } else {
                                        sortByPoints();
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        setupViewPager(mViewPager);
                                    }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // A missing image or a failed lookup skips this entry, and the chain
                        // continues with the next one.
                        int nextCount = count + 1;

                        if (nextCount < leaderboardEntryObjectArrayList.size()) {
                            getImageUri(nextCount);
                        } else {
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                        }
                    }
                });
            }
        } catch (IndexOutOfBoundsException e) {
            // Reached when get(count) fails before any request is made; the chain then stops
            // without showing the list again.
            e.printStackTrace();
        }
    }

    /**
     * Downloads each entry's user image into a temporary cache file, reads the EXIF IFD0
     * orientation tag, and stores the rotation given by ExifUtil on the entry's user. It then
     * deletes the file and moves to the next index. Every outcome, whether success or a failure at
     * any step, moves on to count + 1, and after the last entry the list is sorted and shown. The
     * file name starts with the user key, and because the suffix is null the default temp suffix
     * is used.
     */
    private void getStreamData(final int count) {
        try {
            try {
                // Create temp file.
                final File file = File.createTempFile(leaderboardEntryObjectArrayList.get(count).getEventuserKey(), null, mActivity.getCacheDir());
                StorageReference storageReference = StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                storageReference.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        if (file != null) {
                            try {
                                Metadata metadata = ImageMetadataReader.readMetadata(file);
                                ExifIFD0Directory directory
                                        = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                                // An image with no IFD0 directory has no orientation to read, so
                                // the file is deleted and the user keeps its current orientation.
                                if(directory != null) {
                                    // getInt throws when the orientation tag is missing, and the
                                    // next line throws if the entry has no user. Either way the
                                    // catch below deletes the file and moves on.
                                    int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                    leaderboardEntryObjectArrayList.get(count).getEventUser().setImageOrientation(ExifUtil.getRotation(orientation));
                                    if(file.exists()) {
                                        file.delete();
                                    }

                                    int nextCount = count + 1;

                                    if (nextCount < leaderboardEntryObjectArrayList.size()) {
                                        getStreamData(nextCount);
                                    } else {
                                        sortByPoints();
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        setupViewPager(mViewPager);
                                    }
                                } else {
                                    if(file.exists()) {
                                        file.delete();
                                    }

                                    int nextCount = count + 1;

                                    if (nextCount < leaderboardEntryObjectArrayList.size()) {
                                        getStreamData(nextCount);
                                    } else {
                                        sortByPoints();
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        setupViewPager(mViewPager);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The temp file is removed even when reading the metadata fails,
                                // so failed entries leave no download behind in the cache.
                                if(file.exists()) {
                                    file.delete();
                                }

                                int nextCount = count + 1;

                                if (nextCount < leaderboardEntryObjectArrayList.size()) {
                                    getStreamData(nextCount);
                                } else {
                                    sortByPoints();
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    setupViewPager(mViewPager);
                                }
                            }
                        } else {
                            int nextCount = count + 1;

                            if (nextCount < leaderboardEntryObjectArrayList.size()) {
                                getStreamData(nextCount);
                            } else {
                                sortByPoints();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                setupViewPager(mViewPager);
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed download creates no metadata and leaves the entry as it is, but
                        // the chain still moves on.
                        int nextCount = count + 1;

                        if (nextCount < leaderboardEntryObjectArrayList.size()) {
                            getStreamData(nextCount);
                        } else {
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                        }
                    }
                });
            } catch (IndexOutOfBoundsException e) {
                // Reached when get(count) fails before the download starts. The chain still moves
                // forward, and because count is already past the end, nextCount is too, so this
                // path ends by sorting and showing the list.
                e.printStackTrace();
                int nextCount = count + 1;

                if (nextCount < leaderboardEntryObjectArrayList.size()) {
                    getStreamData(nextCount);
                } else {
                    sortByPoints();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    setupViewPager(mViewPager);
                }
            }
        } catch (IOException e) {
            // createTempFile can throw IOException, for example when the cache directory cannot be
            // written; this entry is then skipped in the same way.
            e.printStackTrace();
            int nextCount = count + 1;

            if (nextCount < leaderboardEntryObjectArrayList.size()) {
                getStreamData(nextCount);
            } else {
                sortByPoints();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                setupViewPager(mViewPager);
            }
        }


    }

    /**
     * Sorts in place with the largest total points first, by comparing the second entry's points
     * with the first's. A pair where either entry or either total is null compares as equal.
     * Collections.sort is stable, so entries with equal points keep their earlier order. Example:
     * points 5, 12, 8 become 12, 8, 5.
     */
    private void sortByPoints() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject leaderboardEntryObject1, LeaderboardEntryObject leaderboardEntryObject2) {
                    if (leaderboardEntryObject1 != null && leaderboardEntryObject2 != null && leaderboardEntryObject1.getTotalEventUserPoints() != null && leaderboardEntryObject2.getTotalEventUserPoints() != null) {
                        return leaderboardEntryObject2.getTotalEventUserPoints().compareTo(leaderboardEntryObject1.getTotalEventUserPoints());
                    }
                    return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            // A concurrent change during the sort is only printed, and the caller goes on to show
            // the list.
            e.printStackTrace();
        }

    }

    /**
     * Does nothing unless the fragment is added to an activity, because the callbacks that call it
     * can arrive after the fragment is gone. Otherwise it gives the current list to the adapter
     * and hides the empty-state text, or shows that text when the list is null or empty.
     */
    private void setupViewPager(ViewPager viewPager) {
        if (isAdded()) {
            Event mEvent = ConferenceApplication.getInstance().getEvent();
            leaderboardPageAdapter = new LeaderboardPageAdapter(getChildFragmentManager());

            DateFormatUtil.retrieveTimeDifferenceDays(mEvent.getEventStartTimestamp(), mEvent.getEventEndTimestamp());

            if (leaderboardEntryObjectArrayList != null && leaderboardEntryObjectArrayList.size() > 0) {
                if (leaderboardEntryObjectArrayList.size() > 20) {
                    emptyText.setVisibility(View.GONE);
                    leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);
                } else {
                    emptyText.setVisibility(View.GONE);
                    leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);
                }
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When points are equal, the earlier win timestamp comes first. When points differ, they are
     * not compared; the later win timestamp comes first instead. Example: A with 10 points at time
     * 5 and B with 10 points at time 3 give B then A. C with 8 points at time 9 and D with 12
     * points at time 1 give C then D.
     */
    private void sortByWinAtTimestamp() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject leaderboardEntryObject1, LeaderboardEntryObject leaderboardEntryObject2) {
                    if (leaderboardEntryObject1 != null && leaderboardEntryObject2 != null && leaderboardEntryObject1.getTotalEventUserPoints() != null && leaderboardEntryObject2.getTotalEventUserPoints() != null) {
                        if (leaderboardEntryObject1.getTotalEventUserPoints().equals(leaderboardEntryObject2.getTotalEventUserPoints())) {
                            return leaderboardEntryObject1.getWonAtTimestamp().compareTo(leaderboardEntryObject2.getWonAtTimestamp());
                        }
                        return leaderboardEntryObject2.getWonAtTimestamp().compareTo(leaderboardEntryObject1.getWonAtTimestamp());
                    }
                    return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }

    }

    /**
     * isChangingConfigurations is true while the activity is being recreated, for example on
     * rotation, and then the cache is kept. Otherwise the activity's whole cache directory is
     * deleted, including the directory itself, not only the files getStreamData created.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!mActivity.isChangingConfigurations()) {
            deleteTempFiles(mActivity.getCacheDir());
        }
    }

    /**
     * Deletes depth first: subdirectories are emptied by recursion before the given file or
     * directory is deleted, because File.delete removes only empty directories. listFiles returns
     * null when a directory cannot be listed, and then only the final delete is tried. Returns
     * whether that final delete worked; the results for children are ignored.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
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
     * Background form of the orientation step. doInBackground takes a StreamDownloadTask snapshot
     * at index 0 and the entry index as an Integer at index 1. It reads the EXIF orientation from
     * the snapshot's stream off the main thread. onPostExecute runs back on the main thread and
     * continues the getStreamData chain at the next index.
     */
    class RetrieveImageOrientationTask extends AsyncTask<Object, Void, Void> {

        private Exception exception;
        /**
         * Set by doInBackground so that onPostExecute, which receives only the result, knows which
         * index to move on from.
         */
        private Integer count;

        @Override
        protected Void doInBackground(Object... urls) {
            count = (Integer) urls[1];
            Metadata metadata;
            try {
                metadata = ImageMetadataReader.readMetadata(((StreamDownloadTask.TaskSnapshot) urls[0]).getStream());
                ExifIFD0Directory directory
                        = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

                // A missing directory makes this line throw; that error, like a missing tag or a
                // missing user, is only printed, so onPostExecute still moves on.
                int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                leaderboardEntryObjectArrayList.get(count).getEventUser().setImageOrientation(ExifUtil.getRotation(orientation));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // count was set at the start of doInBackground, before anything that can throw, so it
            // is always set when this line runs.
            int nextCount = count + 1;

            if (nextCount < leaderboardEntryObjectArrayList.size()) {
                getStreamData(nextCount);
            } else {
                sortByPoints();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                setupViewPager(mViewPager);
            }

        }
    }
}
