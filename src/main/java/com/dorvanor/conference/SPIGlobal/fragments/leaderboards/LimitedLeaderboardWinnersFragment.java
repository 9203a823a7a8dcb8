/*
 * Shows the current event's most recent winners as a list sorted by points.
 * getAllEventParticipants reads the last 20 participants by won_at_timestamp, filters them and
 * stores the result in leaderboardEntryObjectArrayList, the list every later step reads and writes
 * by index. callUserDetailsListener then fetches each entry's user record one request at a time,
 * and each request starts only after the previous one answers. When that chain ends, the list is
 * sorted by points and shown, and getImageUri runs a second sequential chain that adds profile
 * image URLs and shows the list again. getStreamData and RetrieveImageOrientationTask form another
 * chain that reads EXIF orientation from downloaded images, and onStop clears the cache directory
 * those image files are written to.
 */
package com.dorvanor.conference.SPIGlobal.fragments.leaderboards;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

/**
 * Leaderboard Winners Fragment
 */

public class LimitedLeaderboardWinnersFragment extends Fragment {

    /**
     * Set in onCreateView. It stays null if building it throws, and then nothing is loaded.
     */
    private DatabaseReference eventParticipantDatabaseReference;
    private DatabaseReference eventParticipantPointsDatabaseReference;

    /**
     * Captured in onCreateView so that query and storage callbacks can reach runOnUiThread and the
     * cache directory.
     */
    private Activity mActivity;
    private ProgressBar progressBar;
    /**
     * Holds the working list shared by all the chains. Steps address entries by index, and after
     * filtering the field is given a new list object instead of being changed in place.
     */
    private ArrayList<LeaderboardEntryObject> leaderboardEntryObjectArrayList;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * A new adapter is built on each setupViewPager call.
     */
    private LeaderboardPageAdapter leaderboardPageAdapter;

    private RecyclerView recyclerView;
    /**
     * Receives the finished list through setData. It is the adapter the RecyclerView shows.
     */
    private LeaderboardWinnersAdapter leaderboardUsersAdapter;
    private TextView emptyText;

    public LimitedLeaderboardWinnersFragment() {
        // Required empty public constructor
    }

    /**
     * Passes no arguments, so onCreate leaves the list untouched and onCreateView creates it.
     */
    public static LimitedLeaderboardWinnersFragment newInstance() {
        return new LimitedLeaderboardWinnersFragment();
    }


    /**
     * Reads a parcelable list from the arguments when there are any. onCreateView then sets the
     * field to a new empty list, so a loaded view always starts from an empty list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            leaderboardEntryObjectArrayList = getArguments().getParcelableArrayList("leadership_object");
        }
    }

    /**
     * The views and the adapter are set up before loading starts, because the query callbacks
     * touch progressBar, emptyText and leaderboardUsersAdapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_winners_leaderboards, container, false);
        mActivity = getActivity();
        // An exception while building the participants reference is logged, leaves the reference
        // null and skips loading below.
        try {
            eventParticipantDatabaseReference = DatabaseTablesHelper
                    .getEventParticipantsDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConstantsHelper.getPrefsEventId(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Winners", false);
        // A new empty list, so each created view builds its entries from the query alone.
        leaderboardEntryObjectArrayList = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_leaderboard);
        emptyText = (TextView) view.findViewById(R.id.textview_empty_state_text);
        // The adapter starts with no data and is filled only when a chain finishes in
        // setupViewPager.
        leaderboardUsersAdapter = new LeaderboardWinnersAdapter(mActivity);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(leaderboardUsersAdapter);

        // With no reference there is no query, and the progress bar keeps whatever visibility the
        // layout gives it.
        if (eventParticipantDatabaseReference != null) {
            getAllEventParticipants();
        }

        return view;
    }

    /**
     * Starts the loading pipeline: one read of the participants, then the user details chain.
     */
    private void getAllEventParticipants() {
        progressBar.setVisibility(View.VISIBLE);
        // Empties the current list before the read so that entries from an earlier load are not
        // added twice.
        leaderboardEntryObjectArrayList.clear();
        // orderByChild with limitToLast(20) keeps the 20 children with the largest
        // won_at_timestamp. Children that lack the field sort first and are the first ones
        // dropped.
        Query eventParticipants = eventParticipantDatabaseReference
                .orderByChild("won_at_timestamp").limitToLast(20);
        // Keeps the local copy of this query updated, so later single reads can be answered from
        // the cache.
        eventParticipants.keepSynced(true);

        // A single read: the listener fires once and is not told of later changes.
        eventParticipants.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The snapshot has no value when no participant matches, and then only the
                // progress bar is hidden.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // Children arrive in query order, oldest won_at_timestamp first, and each one
                    // is wrapped in an entry.
                    for (DataSnapshot participantSnapshot : dataSnapshot.getChildren()) {
                        LeaderboardEntryObject leaderboardEntryObject = new
                                LeaderboardEntryObject(participantSnapshot);

                        leaderboardEntryObjectArrayList.add(leaderboardEntryObject);
                    }
                    // The filter gets a copy and returns a new list that replaces the field. The
                    // identity check in callUserDetailsListener compares against this new object.
                    leaderboardEntryObjectArrayList = LeaderboardEntryObject.
                            filterLeaderboardList(new ArrayList<>(leaderboardEntryObjectArrayList),
                                    true);
                    // Index 0 starts the user details chain, and each step calls the next.
                    if (leaderboardEntryObjectArrayList.size() > 0) {
                        callUserDetailsListener(0);
                    } else {
                        // If filtering leaves nothing, the progress bar is swapped for the empty
                        // state text.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            // A failed read logs both the details and the message, then shows the empty state.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Winner", databaseError.getDetails());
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

    /**
     * Fetches the user record for the entry at count, then moves to count + 1 when the answer
     * arrives. For three entries the order is 0, 1, 2, then the final sort and display. Because
     * only one request is open at a time, count always refers to the entry the reply belongs to.
     */
    private void callUserDetailsListener(final int count) {
        if (count < leaderboardEntryObjectArrayList.size()) {
            try {
                // Keeps a reference to the list this request was made for, so the callbacks can
                // tell if the field was replaced meanwhile.
                final ArrayList<LeaderboardEntryObject> requestedList = leaderboardEntryObjectArrayList;
                Query userDetailsQuery = DatabaseTablesHelper
                        .getUserDetailsDatabaseReference(
                                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                                leaderboardEntryObjectArrayList.get(count)
                                        .getEventuserKey());
                userDetailsQuery.keepSynced(true);

                userDetailsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The list may have been replaced since the request was sent. A chain
                        // started for an earlier list stops here.
                        if (requestedList != leaderboardEntryObjectArrayList) {
                            return;
                        }
                        // getValue returns null when the user node has no data. A null user is
                        // stored as is, and getImageUri skips entries without a user.
                        if (leaderboardEntryObjectArrayList.get(count) != null) {
                            leaderboardEntryObjectArrayList.get(count).setEventUser(dataSnapshot.getValue(User.class));
                        }
                        // Until the last index is reached, each reply starts the next request.
                        if ((count + 1) < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(count + 1);
                        } else {
                            // Last entry: sort by points, hide progress and show the list now, so
                            // it appears before image URLs arrive.
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                            // The image URL chain starts only after the sort, so its indexes
                            // follow the sorted order.
                            getImageUri(0);
                        }
                    }

                    // A failed lookup leaves the entry without a user but still moves the chain
                    // on, so one missing record does not stop the list from showing.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("User Detail", "DB Error Details: " + databaseError.getDetails());
                        Log.e("User Detail", "DB Error Message: " + databaseError.getMessage());
                        if (requestedList != leaderboardEntryObjectArrayList) {
                            return;
                        }
                        if ((count + 1) < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(count + 1);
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
     * Gets the download URL of the stored image for each entry in turn, from index count to the
     * end. A failure skips that entry. After the last index the list is sorted and shown again so
     * the images appear.
     */
    private void getImageUri(final int count) {
        try {
            if (count < leaderboardEntryObjectArrayList.size()) {
                        // The storage path comes from the entry's user key, the same key used for
                        // the user details lookup.
                        StorageHelper.getStorageRefForUsers(
                                ConferenceApplication.getInstance().getRootFirebaseStorage(),
                                leaderboardEntryObjectArrayList.get(count)
                                        .getEventuserKey()).getDownloadUrl()
                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        // count is checked against the current size again because
                                        // the list can change while the request is pending.
                                        if (count < leaderboardEntryObjectArrayList.size()) {
                                            if (uri != null && count < leaderboardEntryObjectArrayList.size()
                                                    && leaderboardEntryObjectArrayList.get(count).getEventUser() != null) {
                                                // Only entries whose user record loaded get an image
                                                // URL.
                                                leaderboardEntryObjectArrayList.get(count).getEventUser().setImageUrl(uri);
                                            }
                                            if ((count + 1) < leaderboardEntryObjectArrayList.size()) {
                                                getImageUri(count + 1);
                                            } else {
                                                // The list is already sorted by this point. Sorting
                                                // it again and calling setupViewPager hands the
                                                // entries, now with images, to the adapter.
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
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    // A missing image or a failed request skips to the next index.
                                    // At the last index it finishes the same way the success
                                    // branch does.
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        if ((count + 1) < leaderboardEntryObjectArrayList.size()) {
                                            getImageUri(count + 1);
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
            e.printStackTrace();
        }
    }

    /**
     * Downloads each entry's image to a temp file in the cache directory, reads its EXIF
     * orientation, stores the rotation on the entry's user and deletes the file. Every outcome,
     * success, missing tag or exception, moves to count + 1, or at the last index sorts and shows
     * the list.
     */
    private void getStreamData(final int count) {
        try {
            try {
                // The user key is the file name prefix. File.createTempFile needs a prefix of at
                // least three characters, and it throws IOException when the file cannot be
                // created, which the outer catch handles.
                final File file = File.createTempFile(leaderboardEntryObjectArrayList.get(count).getEventuserKey(), null, mActivity.getCacheDir());

                StorageReference imageStorageRef = StorageHelper.getStorageRefForUsers
                        (ConferenceApplication.getInstance().getRootFirebaseStorage(),
                                leaderboardEntryObjectArrayList.get(count).getEventuserKey());

                imageStorageRef.getFile(file)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                // Local temp file has been created
                                if (file != null) {
                                    try {
                                        // The IFD0 directory holds the orientation tag. If the tag
                                        // is missing, getInt throws and the catch below still
                                        // deletes the file and moves on.
                                        Metadata metadata = ImageMetadataReader.readMetadata(file);
                                        ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                                        if (directory != null) {
                                            // ExifUtil.getRotation turns the raw EXIF orientation
                                            // code into the value stored on the user.
                                            int imageOrientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                            leaderboardEntryObjectArrayList.get(count).getEventUser().setImageOrientation(ExifUtil.getRotation(imageOrientation));
                                            // The file is deleted on every path once it has been
                                            // read, so temp files do not pile up in the cache
                                            // while the chain runs.
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                            if ((count + 1) < leaderboardEntryObjectArrayList.size()) {
                                                getStreamData(count + 1);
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
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                            if ((count + 1) < leaderboardEntryObjectArrayList.size()) {
                                                getStreamData(count + 1);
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
                                        // Any read failure, including a missing orientation tag or
                                        // a null user, is logged. The file is then deleted and the
                                        // chain goes on.
                                        e.printStackTrace();
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        if ((count + 1) < leaderboardEntryObjectArrayList.size()) {
                                            getStreamData(count + 1);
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
                                    if ((count + 1) < leaderboardEntryObjectArrayList.size()) {
                                        getStreamData(count + 1);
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
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            // A failed download leaves the orientation unset and moves the chain
                            // on.
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                if ((count + 1) < leaderboardEntryObjectArrayList.size()) {
                                    getStreamData(count + 1);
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
                // The entry at count was out of range when the temp file or the storage reference
                // was being built.
                e.printStackTrace();
                if ((count + 1) < leaderboardEntryObjectArrayList.size()) {
                    getStreamData(count + 1);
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
            // The temp file could not be created, so this entry is skipped.
            e.printStackTrace();
            if ((count + 1) < leaderboardEntryObjectArrayList.size()) {
                getStreamData(count + 1);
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
     * Sorts the shared list in place by total points, highest first.
     */
    private void sortByPoints() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject object1, LeaderboardEntryObject object2) {
                    // The arguments are swapped to give descending order. For points 10 and 25, 25
                    // compared to 10 is positive, so 10 goes after 25. A null entry or null points
                    // compares as equal, and since Collections.sort is stable, those entries keep
                    // their earlier relative order.
                    return (object1 != null && object2 != null &&
                            object1.getTotalEventUserPoints() != null &&
                            object2.getTotalEventUserPoints() != null) ?
                            object2.getTotalEventUserPoints().compareTo(object1.getTotalEventUserPoints()) : 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            // A change to the list during the sort is logged, and the chain that called this
            // continues.
            e.printStackTrace();
        }
    }

    /**
     * Shows the current list in the RecyclerView, or the empty state text when the list is null or
     * empty. It is called at the end of each chain, so it can run more than once per load.
     */
    private void setupViewPager(ViewPager viewPager) {
        // getChildFragmentManager needs the fragment to be attached, and a callback can arrive
        // after it is detached. In that case nothing is shown.
        if (isAdded()) {
            Event mEvent = ConferenceApplication.getInstance().getEvent();
            leaderboardPageAdapter =
                    new LeaderboardPageAdapter(getChildFragmentManager());
            DateFormatUtil.retrieveTimeDifferenceDays(mEvent.getEventStartTimestamp(),
                    mEvent.getEventEndTimestamp());
            // A list of any non-empty size hides the empty text and goes to the adapter, since
            // both branches of the size check do the same thing.
            if (leaderboardEntryObjectArrayList != null &&
                    leaderboardEntryObjectArrayList.size() > 0) {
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
     * Orders entries with equal points by won timestamp, earliest first, and all other pairs by
     * won timestamp, latest first. For equal points with timestamps 100 and 200, 100 comes first.
     * For points 5 and 8 with the same timestamps, 200 comes first. Pairs with a null entry or
     * null points compare as equal.
     */
    private void sortByWinAtTimestamp() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject object1, LeaderboardEntryObject object2) {
                    if (object1 != null && object2 != null &&
                            object1.getTotalEventUserPoints() != null &&
                            object2.getTotalEventUserPoints() != null) {
                        if (object1.getTotalEventUserPoints()
                                .equals(object2.getTotalEventUserPoints())) {
                            return object1.getWonAtTimestamp().compareTo(object2.getWonAtTimestamp());
                        } else {
                            return object2.getWonAtTimestamp().compareTo(object1.getWonAtTimestamp());
                        }
                    }
                    return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the cache directory when leaving the screen, but not during a configuration change
     * such as a rotation, so the files survive the activity being recreated.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!mActivity.isChangingConfigurations()) {
            deleteTempFiles(mActivity.getCacheDir());
        }
    }

    /**
     * Recursively deletes every file under file, then file itself, and returns whether that last
     * delete succeeded. For the cache directory this removes the directory too once it is empty.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read, and then there are no
            // children to delete.
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        deleteTempFiles(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }

        return file.delete();
    }

    /**
     * Reads EXIF orientation from a downloaded image stream off the main thread, then continues
     * the getStreamData chain from onPostExecute. It expects the task snapshot at index 0 and an
     * Integer entry index at index 1 of its arguments.
     */
    class RetrieveImageOrientationTask extends AsyncTask<Object, Void, Void> {

        private Exception exception;
        /**
         * The entry index, saved in doInBackground so onPostExecute knows where to continue.
         */
        private Integer count;

        @Override
        protected Void doInBackground(Object... object) {
            // Cast outside the try, so a non-Integer argument is not handled by the catch below.
            count = (Integer) object[1];
            try {
                // The orientation is read straight from the download stream, so no temp file is
                // involved.
                Metadata metadata = ImageMetadataReader.readMetadata(((StreamDownloadTask.TaskSnapshot) object[0]).getStream());
                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                int imageOrientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);

                leaderboardEntryObjectArrayList.get(count).getEventUser().setImageOrientation(ExifUtil.getRotation(imageOrientation));

            } catch (Exception e) {
                // A missing directory or tag, a null user or a bad argument is logged, and no
                // orientation is stored for that entry.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread once doInBackground returns, whether or not the orientation was
         * read.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Goes to the next index through getStreamData, or at the end sorts the list, hides
            // the progress bar and shows the list.
            if ((count + 1) < leaderboardEntryObjectArrayList.size()) {
                getStreamData(count + 1);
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
