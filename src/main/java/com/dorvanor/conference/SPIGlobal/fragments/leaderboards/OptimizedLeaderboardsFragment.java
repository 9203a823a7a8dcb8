/*
 * Shows the event leaderboard. A Firebase query fetches the 20 participants with the highest
 * total_points for the stored event, and the entries are sorted highest first. Two sequential
 * chains then fill them in: first each participant's user details, then each profile image
 * download URL. Each chain handles one index per callback and calls itself with the next index, so
 * the reads run one at a time; the last step of each chain hides the loading indicators and hands
 * the list to the adapter. When the fragment stops outside a configuration change, it deletes the
 * activity's cache directory tree.
 */
package com.dorvanor.conference.SPIGlobal.fragments.leaderboards;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.ProgressBar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.LeaderboardUsersAdapter;
import com.dorvanor.conference.SPIGlobal.fragments.GameMechanicsFragment;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.models.LeaderboardEntryObject;
import com.dorvanor.conference.SPIGlobal.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

/**
 * The loaded entries live in one list field shared by the query callback, both fetch chains and
 * the sort. A new load clears that list in place, and every callback reads the field rather than a
 * captured copy.
 */
public class OptimizedLeaderboardsFragment extends Fragment {

    public final String TAG = OptimizedLeaderboardsFragment.class.getSimpleName();
    /**
     * Null when the event reference could not be built in onCreateView; getProfilePoints then only
     * hides the loading indicators.
     */
    private DatabaseReference eventParticipantDatabaseReference;
    /**
     * Entries of the current load, in the order sortByPoints leaves them. The count passed along
     * both fetch chains is an index into this list.
     */
    private ArrayList<LeaderboardEntryObject> leaderboardEntryObjectArrayList;

    private Activity mActivity;
    private LeaderboardUsersAdapter leaderboardUsersAdapter;
    private Button viewWinnersButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    public OptimizedLeaderboardsFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument bundle; nothing shown here reads arguments.
     */
    public static OptimizedLeaderboardsFragment newInstance() {
        OptimizedLeaderboardsFragment fragment = new OptimizedLeaderboardsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leaderboards, container, false);
        mActivity = getActivity();
        setHasOptionsMenu(true);
        try {
            // Any exception while building the event's participants reference is only printed,
            // which leaves the field null for later loads.
            eventParticipantDatabaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance()
                    .getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewWinnersButton = view.findViewById(R.id.button_view_game_mechanics);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_leaderboards);
        progressBar = view.findViewById(R.id.progress_bar);
        recyclerView = view.findViewById(R.id.recycler_view_leaderboard);
        mActivity = getActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        leaderboardEntryObjectArrayList = new ArrayList<>();
        // The adapter starts empty; rows appear only when a fetch chain reaches its end and calls
        // setData.
        leaderboardUsersAdapter = new LeaderboardUsersAdapter(mActivity);
        recyclerView.setAdapter(leaderboardUsersAdapter);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Leaderboard", false);

        viewWinnersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameMechanicsFragment gameMechanicsFragment = GameMechanicsFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), gameMechanicsFragment);
            }
        });

        // Pull-to-refresh reruns the whole load, and the swipe spinner keeps showing until a
        // terminal branch of that load clears it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getProfilePoints();
            }
        });
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Loading here rather than in onCreateView reloads the list each time the fragment starts
        // again, for example after coming back from the game mechanics or winners screen.
        getProfilePoints();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_info, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_info:
                LimitedLeaderboardWinnersFragment leaderBoardFragment = LimitedLeaderboardWinnersFragment.newInstance();
                FragmentNavigationHelper.changeFragment(mActivity, leaderBoardFragment, leaderBoardFragment.getTag());
                break;
        }
        return false;
    }

    /**
     * STEP_A is the index the details chain starts from.
     */
    private static final int STEP_A = 0, STEP_B = 1, STEP_C = 2;

    // Incremented on every load so callbacks of an earlier load can tell they are stale.
    private int pointsRequestId;

    private void getProfilePoints() {
        Log.e(TAG, "Querying Profile Points");
        // When the load comes from pull-to-refresh, the swipe spinner is already showing, so the
        // centered progress bar is shown only for other loads such as the one from onStart.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Captured per load. If a refresh starts while an earlier query is pending, the counter
        // moves from, say, 3 to 4, so the earlier callback sees 3 != 4 and returns.
        final int requestId = ++pointsRequestId;
        // Clearing in place before the query keeps this load's entries from mixing with the
        // previous load's.
        if (leaderboardEntryObjectArrayList != null) {
            leaderboardEntryObjectArrayList.clear();
        }

        if (leaderboardUsersAdapter != null) {
            leaderboardUsersAdapter.clearData();
        }


        if (eventParticipantDatabaseReference != null) {
            // limitToLast(20) on an ordering by total_points yields the 20 highest scorers, but
            // delivers them in ascending order, so sortByPoints must reverse them before display.
            Query getPointsQuery = eventParticipantDatabaseReference.orderByChild("total_points").limitToLast(20);
            // keepSynced keeps this query's data mirrored in the Firebase local cache.
            getPointsQuery.keepSynced(true);
            getPointsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A read made before a later refresh or start is stale.
                    if (requestId != pointsRequestId) {
                        return;
                    }
                    // A null value, zero children and an empty list after parsing all end the load
                    // the same way: the indicators are hidden and the adapter stays empty after
                    // the clear above.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        Log.e(TAG, "Received Profile Points");
                        if (dataSnapshot.getChildrenCount() > 0) {
                            for (DataSnapshot eachEntity : dataSnapshot.getChildren()) {
                                leaderboardEntryObjectArrayList.add(new LeaderboardEntryObject(eachEntity));
                            }
                            if (leaderboardEntryObjectArrayList.size() > 0) {
                                sortByPoints();
                                Log.e(TAG, "Calling Details Listener");
                                callUserDetailsListener(STEP_A);
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read, such as a permission denial, ends the load with the
                    // indicators hidden and the list empty.
                    Log.e("Points", databaseError.getMessage());
                    Log.e("Points", databaseError.getDetails());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            // Reached when the event reference failed to build; the load ends at once with nothing
            // shown.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Fetches the User record for the entry at index count, attaches it, then recurses with count
     * + 1. With three entries the reads go 0, 1, 2, and the callback for index 2 finds that 3 is
     * not below the size, so it finishes. Finishing hides the indicators, passes the list to the
     * adapter so names can show before images, and starts the image chain at 0. An index at or
     * past the size does nothing, and an IndexOutOfBoundsException is only printed.
     */
    private void callUserDetailsListener(final int count) {
        try {
            if (count < leaderboardEntryObjectArrayList.size()) {
                // Reads the counter's current value instead of receiving it, so each step is
                // tagged with whichever load is current when that step is issued.
                final int requestId = pointsRequestId;
                Query getUserDetailsQUery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance()
                        .getRootFirebaseDatabaseReference(),
                        leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                getUserDetailsQUery.keepSynced(true);
                getUserDetailsQUery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (requestId != pointsRequestId) {
                            return;
                        }
                        // The size and null checks guard the index in case the list changed while
                        // the read was pending. A missing user record just leaves that entry
                        // without a User.
                        if (dataSnapshot.getValue() != null &&
                                count < leaderboardEntryObjectArrayList.size() &&
                                leaderboardEntryObjectArrayList.get(count) != null) {
                            leaderboardEntryObjectArrayList.get(count).setEventUser(dataSnapshot.getValue(User.class));
                        }
                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(count + 1);
                        } else {
                            Log.e(TAG, "Gotten All Details");
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                            leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);
                            getImageUri(0);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("User Detail", "DB Error Details: " + databaseError.getDetails());
                        Log.e("User Detail", "DB Error Message: " + databaseError.getMessage());
                        if (requestId != pointsRequestId) {
                            return;
                        }
                        // A failed read for one entry is skipped rather than ending the chain, so
                        // the remaining entries still load and the adapter still gets filled.
                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(count + 1);
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                            leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);
                            getImageUri(0);
                        }
                    }
                });
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks Firebase Storage for the download URL of the profile image stored under the entry's
     * user key, attaches it to that entry's User, then recurses to the next index. Only the
     * callback for the last index pushes data to the adapter, so all images appear together after
     * every lookup has answered. The size checks keep an index from running past a list that a
     * newer load cleared in the meantime.
     */
    private void getImageUri(final int count) {
        try {
            if (count < leaderboardEntryObjectArrayList.size()) {
                StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(count).getEventuserKey())
                        .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // If a new load has cleared the list since this lookup began, count is no
                        // longer below the size and the callback does nothing.
                        if (count < leaderboardEntryObjectArrayList.size()) {
                            try {
                                // An entry whose User never loaded, because its details read
                                // failed or returned nothing, gets no image URL.
                                if (uri != null && count < leaderboardEntryObjectArrayList.size()
                                        && leaderboardEntryObjectArrayList.get(count) != null &&
                                        leaderboardEntryObjectArrayList.get(count).getEventUser() != null) {
                                    leaderboardEntryObjectArrayList.get(count).getEventUser().setImageUrl(uri);
                                }
                                if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                    getImageUri(count + 1);
                                } else {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });
                                    // Copies at most the first 20 entries into a new list; a list
                                    // of 25, for example, gives indices 0 to 19. A new ArrayList
                                    // is passed, so the adapter's data is not the list object that
                                    // later loads clear.
                                    if (leaderboardEntryObjectArrayList.size() > 20) {
                                        ArrayList<LeaderboardEntryObject> filteredArrayList = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));
                                        leaderboardUsersAdapter.setData(filteredArrayList);
                                    } else {
                                        leaderboardUsersAdapter.setData(new ArrayList<>(leaderboardEntryObjectArrayList));
                                    }
                                }
                            } catch (NullPointerException e) {
                                // A NullPointerException while attaching the image is handled like
                                // a failed lookup: move to the next index, or at the end re-sort
                                // and publish.
                                if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                    getImageUri(count + 1);
                                } else {
                                    sortByPoints();
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });
                                    if (leaderboardEntryObjectArrayList.size() > 20) {
                                        ArrayList<LeaderboardEntryObject> filteredArrayList = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));
                                        leaderboardUsersAdapter.setData(filteredArrayList);
                                    } else {
                                        leaderboardUsersAdapter.setData(new ArrayList<>(leaderboardEntryObjectArrayList));
                                    }
                                }
                            }
                        }
                    }
                })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                // A missing image file or any other storage failure skips that
                                // entry, and a failure at the last index still re-sorts and
                                // publishes the list.
                                if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                    getImageUri(count + 1);
                                } else {
                                    sortByPoints();
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });
                                    if (leaderboardEntryObjectArrayList.size() > 20) {
                                        ArrayList<LeaderboardEntryObject> filteredArrayList = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));
                                        leaderboardUsersAdapter.setData(filteredArrayList);
                                    } else {
                                        leaderboardUsersAdapter.setData(new ArrayList<>(leaderboardEntryObjectArrayList));
                                    }
                                }
                            }
                        });
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped during rotation and other configuration changes, so the cache survives the
        // activity being recreated.
        if (!mActivity.isChangingConfigurations()) {
            deleteTempFiles(mActivity.getCacheDir());
        }
    }

    /**
     * Deletes children first because File.delete removes a directory only when it is empty.
     * Subdirectories are emptied by recursion, files are deleted directly, and then the given path
     * itself is deleted. If listFiles returns null, the method goes straight to deleting the path.
     * Results for the children are ignored; the return value says only whether the top path was
     * removed, and onStop ignores that too.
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


    // Sorts entries by total points, highest first
    private void sortByPoints() {
        try {
            // The comparator compares the second argument against the first, which gives
            // descending order. For points 10 and 30, compare(10-entry, 30-entry) returns
            // 30.compareTo(10), a positive number, so the 30 entry comes first. A null entry or
            // null points compare as equal to anything. A ConcurrentModificationException thrown
            // by the sort is only printed.
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject leaderboardEntryObject, LeaderboardEntryObject t1) {
                    return leaderboardEntryObject != null && t1 != null &&
                            leaderboardEntryObject.getTotalEventUserPoints() != null &&
                            t1.getTotalEventUserPoints() != null ? t1.getTotalEventUserPoints().compareTo(leaderboardEntryObject.getTotalEventUserPoints()) : 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }
}
