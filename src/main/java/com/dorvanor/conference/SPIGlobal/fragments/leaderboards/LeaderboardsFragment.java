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
import com.dorvanor.conference.SPIGlobal.models.EventParticipantPoints;
import com.dorvanor.conference.SPIGlobal.models.LeaderboardEntryObject;
import com.dorvanor.conference.SPIGlobal.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

/**
 * Shows up to 20 event participants ranked by total points, leaving out those already marked as
 * winners. Loading is a chain of single-value reads: each participant's points, then winner status
 * one participant at a time, then user details one at a time, then profile image URLs one at a
 * time. Each step starts the next from its own callback, so the requests run one after another,
 * never in parallel.
 */
public class LeaderboardsFragment extends Fragment {

    private static final int STEP_A = 0;
    private static final int STEP_B = 1;
    private static final int STEP_C = 2;
    // Firebase Database References
    private DatabaseReference eventParticipantPointsDatabaseReference;
    private DatabaseReference eventParticipantDatabaseReference;
    // RecyclerView Adapter
    private LeaderboardUsersAdapter leaderboardUsersAdapter;
    // List to Store Data
    private ArrayList<LeaderboardEntryObject> leaderboardEntryObjectArrayList;
    // Identifies the latest load, so results of earlier reads are ignored
    private int pointsRequestId;

    // Views
    private Button viewWinnersButton;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    // Activity Object
    private Activity mActivity;

    public LeaderboardsFragment() {
    }

    /**
     * The arguments bundle is empty, and nothing in this fragment reads it.
     */
    public static LeaderboardsFragment newInstance() {
        LeaderboardsFragment fragment = new LeaderboardsFragment();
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_leaderboards, container, false);
        mActivity = getActivity();

        // Without this, onCreateOptionsMenu is never called and the info item does not appear.
        setHasOptionsMenu(true);

        /*
          Firebase references to DatabaseReference to get the points
          and get user details
         */
        try {
            // If either lookup throws, the reference stays null. getProfilePoints then skips the
            // read and only hides the loading indicators.
            eventParticipantPointsDatabaseReference = DatabaseTablesHelper.getEventParticipantPoints(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
            eventParticipantDatabaseReference =
                    DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get the views
        viewWinnersButton = (Button) view.findViewById(R.id.button_view_game_mechanics);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_leaderboards);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_leaderboard);

        mActivity = getActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // Initialize the arraylist
        leaderboardEntryObjectArrayList = new ArrayList<>();

        // Set up the adapter
        leaderboardUsersAdapter = new LeaderboardUsersAdapter(mActivity);
        recyclerView.setAdapter(leaderboardUsersAdapter);

        // Change set the toolbar title

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Leaderboard",false);

        viewWinnersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameMechanicsFragment gameMechanicsFragment = GameMechanicsFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(),
                        gameMechanicsFragment);
            }
        });

        // A pull to refresh reruns the whole chain from the points read, clearing the current list
        // first.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // For First, get the points of each user
                getProfilePoints();

            }
        });
        return view;
    }

    /**
     * Loading runs on every start, so coming back to this fragment reloads the board from scratch.
     */
    @Override
    public void onStart() {
        super.onStart();
        // For First, get the points of each user
        getProfilePoints();
    }

    /**
     * Method to inflate menu for the action bar
     * @param menu the action bar menu
     * @param inflater the inflater used for the menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_info, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Method bound to handle clics on the items inside the action bar menu
     *
     * @param item the selected menu item
     * @return always false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case R.id.item_info:
                OptimizedLeaderboardsFragment leaderBoardFragment =
                        OptimizedLeaderboardsFragment.newInstance();

                // getTag() of a fragment that has not been added yet is null, so null is passed as
                // the tag here.
                FragmentNavigationHelper.changeFragment(mActivity, leaderBoardFragment,
                        leaderBoardFragment.getTag());

                break;

            default:

                break;
        }
        // Returns false even after handling item_info, so the selection is reported as not
        // consumed.
        return false;
    }

    /**
     * Method to call firebase to get the points of a user
     */
    private void getProfilePoints() {

        // Display the progress bar and recycler view
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Clear the members
        if (leaderboardEntryObjectArrayList != null)
            leaderboardEntryObjectArrayList.clear();
        if (leaderboardUsersAdapter != null)
            leaderboardUsersAdapter.clearData();

        // Callback to get the user's total event user points
        if (eventParticipantPointsDatabaseReference != null) {

            // Get the Points Query reference
            Query getPointsQuery = eventParticipantPointsDatabaseReference;


            // keepSynced keeps this location cached locally, so later reads can be answered from
            // the local copy.
            getPointsQuery.keepSynced(true);
            final int requestId = ++pointsRequestId;
            ValueEventListener getPointsValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (requestId != pointsRequestId) {
                        return;
                    }
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {

                            // Each child key is an event-user key, and its children are that
                            // user's individual point records, gathered into one entry. For
                            // example, child "u1" with three point records gives one entry holding
                            // three EventParticipantPoints.
                            for (DataSnapshot child : dataSnapshot.getChildren()) {

                                List<EventParticipantPoints> eventParticipantPointsList = new ArrayList<>();

                                for (DataSnapshot grandChild : child.getChildren()) {

                                    EventParticipantPoints eventParticipantPoints = new EventParticipantPoints(grandChild, child.getKey());
                                    eventParticipantPointsList.add(eventParticipantPoints);

                                }

                                LeaderboardEntryObject leaderboardEntryObject = new LeaderboardEntryObject(eventParticipantPointsList);
                                leaderboardEntryObject.setEventuserKey(child.getKey());

                                leaderboardEntryObjectArrayList.add(leaderboardEntryObject);

                            }

                            // Check if there are any entries in the arraylist
                            if (leaderboardEntryObjectArrayList.size() > 0) {

                                // Make first API call to check if the user is a winner or not
                                checkIfWinner(0);

                            } else {
                                // Hide the progress bar and swipe refresh layout
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                        progressBar.setVisibility(View.GONE);

                                    }
                                });
                            }

                        } else {
                            // Hide the progress bar and swipe refresh layout
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                    progressBar.setVisibility(View.GONE);

                                }
                            });
                        }
                    } else {
                        // Hide the progress bar and swipe refresh layout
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

                    if (requestId != pointsRequestId) {
                        return;
                    }
                    // Hide the progress bar and swipe refresh layout
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    Log.e("Points", databaseError.getMessage());
                    Log.e("Points", databaseError.getDetails());
                }
            };

            // A single-value listener fires once and is then removed. Later point changes do not
            // reach the board until the next refresh or onStart.
            getPointsQuery.addListenerForSingleValueEvent(getPointsValueEventListener);
        } else {
            // Hide the progress bar and swipe refresh layout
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
     * Method to check if the user is already a winner or not
     *
     * @param count index of the entry to check
     */
    private void checkIfWinner(final int count) {

        try {
            // The bound check covers a list that a refresh has cleared between steps.
            if (count < leaderboardEntryObjectArrayList.size()) {
                final int requestId = pointsRequestId;

                Query checkIfWinnerQuery = DatabaseTablesHelper
                        .getEventParticipantsDatabaseReference(ConferenceApplication.getInstance()
                                .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance()
                                .getEvent().getEventId())
                        .child(leaderboardEntryObjectArrayList.get(count).getEventuserKey());

                checkIfWinnerQuery.keepSynced(true);

                // Query details
                ValueEventListener checkIfWinnerValueEventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (requestId != pointsRequestId) {
                            return;
                        }
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                            // Checked again because a refresh may have cleared the list while this
                            // read was in flight.
                            if (count < leaderboardEntryObjectArrayList.size()) {

                                // Check if the user is the winner
                                if (leaderboardEntryObjectArrayList.get(count) != null) {

                                    if (dataSnapshot.hasChild("won_at_timestamp"))

                                    {
                                        leaderboardEntryObjectArrayList.get(count).setAlreadyAWinner(true);
                                        leaderboardEntryObjectArrayList.get(count)
                                                .setWonAtTimestamp((Long) dataSnapshot.child("won_at_timestamp")
                                                        .getValue());
                                    } else
                                        leaderboardEntryObjectArrayList.get(count).setAlreadyAWinner(false);
                                }

                                // Make recursive call to Firebase Database
                                int nextCount = count + 1;
                                if (nextCount < leaderboardEntryObjectArrayList.size()) {
                                    checkIfWinner(nextCount);
                                } else {
                                    // Db calls are finished, user details needs to be fetched now

                                    // Firstly, remove all the objects which are already winners
                                    leaderboardEntryObjectArrayList = new ArrayList<>(
                                            LeaderboardEntryObject.filterLeaderboardList(leaderboardEntryObjectArrayList, false));

                                    // Sort the array
                                    sortByPoints();

                                    // If the array is still greater than 20, trim the array, if not, just show the whole array
                                    // according to the data
                                    if (leaderboardEntryObjectArrayList.size() > 20) {

                                        // Example: 35 remaining entries are sorted, then indices 0
                                        // to 19, the 20 highest totals, are kept. Copying the
                                        // subList into a new ArrayList detaches it from the larger
                                        // list it views.
                                        leaderboardEntryObjectArrayList = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));
                                    }

                                    // User details are fetched only for the entries kept after
                                    // trimming, at most 20.
                                    callUserDetailsListener(STEP_A);
                                }
                            }
                        } else {
                            // No participant data for this user
                            int nextCount = count + 1;
                            if (nextCount < leaderboardEntryObjectArrayList.size()) {
                                checkIfWinner(nextCount);
                            } else {
                                // Db calls are finished, user details needs to be fetched now

                                // Firstly, remove all the objects which are already winners
                                leaderboardEntryObjectArrayList = new ArrayList<>(
                                        LeaderboardEntryObject.filterLeaderboardList(leaderboardEntryObjectArrayList, false));
                                // Sort the array
                                sortByPoints();

                                // If the array is still greater than 20, trim the array, if not, just show the whole array
                                // according to the data
                                if (leaderboardEntryObjectArrayList.size() > 20) {

                                    leaderboardEntryObjectArrayList = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));
                                }

                                callUserDetailsListener(STEP_A);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("Winner", databaseError.getDetails());
                        Log.e("Winner", databaseError.getMessage());

                        // A failed read advances the chain like a participant with no data
                        onDataChange(null);
                    }
                };

                checkIfWinnerQuery.addListenerForSingleValueEvent(checkIfWinnerValueEventListener);
            }

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    /**
     * Method to call Firebase Database to get all the users of the particular event
     */
    private void getAllEventParticipants() {

        // Display the progress bar and recycler view
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Clear the members
        leaderboardEntryObjectArrayList.clear();
        leaderboardUsersAdapter.clearData();

        // Database Query
        Query getAllEventParticipantsQuery = eventParticipantDatabaseReference.orderByChild("total_points");
        getAllEventParticipantsQuery.keepSynced(true);

        ValueEventListener getAllEventParticipantValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Iterator<DataSnapshot> snapshotIterator = dataSnapshot.getChildren().iterator();

                    ArrayList<LeaderboardEntryObject> leaderboardEntryObjects = new ArrayList<>();

                    while (snapshotIterator.hasNext()) {
                        DataSnapshot next = snapshotIterator.next();
                        LeaderboardEntryObject leaderboardEntryObject = new LeaderboardEntryObject(next);

                        leaderboardEntryObjects.add(leaderboardEntryObject);
                    }

                    // Firstly, remove all the objects which are already winners
                    leaderboardEntryObjectArrayList = new ArrayList<>(
                            LeaderboardEntryObject.filterLeaderboardList(leaderboardEntryObjects, false));

                    // Sort the array
                    sortByPoints();

                    // If the array is still greater than 20, trim the array, if not, just show the whole array
                    // according to the data
                    if (leaderboardEntryObjectArrayList.size() > 20) {

                        leaderboardEntryObjectArrayList = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));
                    }

                    callUserDetailsListener(STEP_A);
                } else {
                    // Hide the progress bar and swipe refresh layout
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
                Log.e("Winner", databaseError.getDetails());
                Log.e("Winner", databaseError.getMessage());
            }
        };

        getAllEventParticipantsQuery.addListenerForSingleValueEvent(getAllEventParticipantValueEventListener);
    }

    /**
     * Method to generate the Event User model and pass it along to: {@link LeaderboardEntryObject}
     */
    private void callUserDetailsListener(final int count) {
        try {
            if (count < leaderboardEntryObjectArrayList.size()) {
                final int requestId = pointsRequestId;
                Query getUserDetailsQUery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                getUserDetailsQUery.keepSynced(true);
                // Database callback
                ValueEventListener getUserDetailsValueEventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (requestId != pointsRequestId) {
                            return;
                        }
                        if (count < leaderboardEntryObjectArrayList.size()) {
                            if (leaderboardEntryObjectArrayList.get(count) != null)
                                leaderboardEntryObjectArrayList.get(count).setEventUser(dataSnapshot.getValue(User.class));

                            // Call recursively to get all the user details
                            int auditCount = count + 1;
                            if (auditCount < leaderboardEntryObjectArrayList.size()) {
                                callUserDetailsListener(auditCount);
                            } else {
                                // Else, display the views and proceed with the image uri details

                                // For first, sort the data according to the points
                                sortByPoints();

                                // Hide the progress bar and swipe refresh layout
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        swipeRefreshLayout.setRefreshing(false);

                                    }
                                });

                                // If there are more than 20 entries, show only 20 entries all the time in the leaderboard
                                if (leaderboardEntryObjectArrayList.size() > 20) {

                                    ArrayList<LeaderboardEntryObject> filteredArrayList = new ArrayList<LeaderboardEntryObject>(
                                            leaderboardEntryObjectArrayList.subList(0, 20)
                                    );
                                    // The adapter gets data now, so names and points appear before
                                    // any image is loaded. The image step calls setData again when
                                    // it finishes.
                                    leaderboardUsersAdapter.setData(filteredArrayList);

                                } else {
                                    // Show all the data in the arraylist
                                    leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);

                                }

                                // Get the user's image from Firebase Storage
                                getImageUri(0, new ArrayList<>(leaderboardEntryObjectArrayList));
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        Log.e("User Detail", "DB Error Details: " + databaseError.getDetails());
                        Log.e("User Detail", "DB Error Message: " + databaseError.getMessage());
                        if (requestId != pointsRequestId) {
                            return;
                        }
                        // Call recursively to get all the user details
                        int auditCount = count + 1;
                        // A failed read still advances the chain, so one failed user does not stop
                        // the rest. That entry keeps no user.
                        if (auditCount < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(auditCount);
                        } else {
                            // Else, proceed with the image uri details
                            getImageUri(0, new ArrayList<>(leaderboardEntryObjectArrayList));
                        }
                    }
                };

                getUserDetailsQUery.addListenerForSingleValueEvent(getUserDetailsValueEventListener);
            } else {
                // Nothing to show, hide the progress bar and swipe refresh layout
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * METHOD: To call Firebase Storage to get image of a user
     *
     * @param count An integer representing which event user in the array I'm requesting the image
     */
    private void getImageUri(final int count, final List<LeaderboardEntryObject>
            leaderboardEntryObjectArrayList) {

        try {
            if (count < leaderboardEntryObjectArrayList.size()) {

                StorageHelper.getStorageRefForUsers(
                        ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(count).getEventuserKey())
                        .getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {

                                if (count < leaderboardEntryObjectArrayList.size()) {
                                    try {

                                        if (uri != null && count < leaderboardEntryObjectArrayList.size()) {

                                            if (leaderboardEntryObjectArrayList.get(count) != null) {
                                                if (leaderboardEntryObjectArrayList.get(count).getEventUser() != null) {
                                                    leaderboardEntryObjectArrayList.get(count).getEventUser()
                                                            .setImageUrl(uri);

                                                }
                                            }
                                        }
                                        // Go to the next node and retrieve the image
                                        int auditcount = count + 1;
                                        if (auditcount < leaderboardEntryObjectArrayList.size()) {
                                            getImageUri(auditcount,
                                                    new ArrayList<>(leaderboardEntryObjectArrayList));

                                        } else {
                                            // All the data has been fetched from the Firebase database
                                            // Hide the progress bar and swipe refresh layout
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setVisibility(View.GONE);
                                                    swipeRefreshLayout.setRefreshing(false);
                                                }
                                            });

                                            // If there are more than 20 entries, show only 20 entries all the time in the leaderboard
                                            if (leaderboardEntryObjectArrayList.size() > 20) {

                                                ArrayList<LeaderboardEntryObject> filteredArrayList = new ArrayList<LeaderboardEntryObject>(
                                                        leaderboardEntryObjectArrayList.subList(0, 20)
                                                );
                                                leaderboardUsersAdapter.setData(filteredArrayList);

                                            } else {
                                                // Show all the data in the arraylist
                                                leaderboardUsersAdapter.setData(new ArrayList<>(leaderboardEntryObjectArrayList));
                                            }

                                        }
                                    } catch (NullPointerException e) {

                                        // Go to the next node and retrieve the image
                                        int auditcount = count + 1;
                                        if (auditcount < leaderboardEntryObjectArrayList.size()) {
                                            getImageUri(auditcount,
                                                    new ArrayList<>(leaderboardEntryObjectArrayList));

                                        } else {

                                            // All the data has been fetched from the Firebase database
                                            // For first, sort the data according to the points
                                            sortByPoints();

                                            // Hide the progress bar and swipe refresh layout
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setVisibility(View.GONE);
                                                    swipeRefreshLayout.setRefreshing(false);

                                                }
                                            });

                                            // If there are more than 20 entries, show only 20 entries all the time in the leaderboard
                                            if (leaderboardEntryObjectArrayList.size() > 20) {

                                                ArrayList<LeaderboardEntryObject> filteredArrayList = new ArrayList<LeaderboardEntryObject>(
                                                        leaderboardEntryObjectArrayList.subList(0, 20)
                                                );
                                                leaderboardUsersAdapter.setData(filteredArrayList);

                                            } else {
                                                // Show all the data in the arraylist
                                                leaderboardUsersAdapter.setData(new ArrayList<>(leaderboardEntryObjectArrayList));
                                            }

                                        }
                                    }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Go to the next node and retrieve the image
                        int auditcount = count + 1;
                        if (auditcount < leaderboardEntryObjectArrayList.size()) {
                            getImageUri(auditcount,
                                    new ArrayList<>(leaderboardEntryObjectArrayList));
                        } else {

                            // All the data has been fetched from the Firebase database
                            // For first, sort the data according to the points
                            sortByPoints();
                            // Hide the progress bar and swipe refresh layout
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    swipeRefreshLayout.setRefreshing(false);


                                }
                            });
                            // If there are more than 20 entries, show only 20 entries all the time in the leaderboard
                            if (leaderboardEntryObjectArrayList.size() > 20) {

                                ArrayList<LeaderboardEntryObject> filteredArrayList = new ArrayList<LeaderboardEntryObject>(
                                        leaderboardEntryObjectArrayList.subList(0, 20)
                                );
                                leaderboardUsersAdapter.setData(filteredArrayList);

                            } else {
                                // Show all the data in the arraylist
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

    /**
     * Deletes the app's whole cache directory whenever the fragment stops. This is skipped during
     * configuration changes such as rotation, where the activity is recreated at once.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Delete the temp files and folders created
        if (!mActivity.isChangingConfigurations()) {
            deleteTempFiles(mActivity.getCacheDir());
        }
    }

    /**
     * Deletes recursively: files first, then each emptied subdirectory, then the given directory
     * itself. The return value only tells whether the top directory was removed, and failures on
     * single files are ignored. When listFiles returns null, only the final delete is attempted.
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
     * Method to sort the arraylist before it is set to the adapter
     */
    private void sortByPoints() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject leaderboardEntryObject, LeaderboardEntryObject leaderboardEntryObject2) {

                    if (leaderboardEntryObject != null && leaderboardEntryObject2 != null) {
                        if (leaderboardEntryObject.getTotalEventUserPoints() != null
                                && leaderboardEntryObject2.getTotalEventUserPoints() != null) {
                            return leaderboardEntryObject2.getTotalEventUserPoints().compareTo(
                                    leaderboardEntryObject.getTotalEventUserPoints());
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException e) {

            e.printStackTrace();
        }
    }
}
