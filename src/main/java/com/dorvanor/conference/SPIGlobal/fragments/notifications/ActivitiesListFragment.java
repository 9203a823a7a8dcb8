/*
 * Shows the signed-in user's activity notifications for the current event in a scrolling list,
 * reading them page by page from a Firebase Realtime Database node. onCreateView wires up the
 * RecyclerView, its adapter and a scroll listener, and builds the database reference; onStart
 * resets the paging state and loads the first page. getNotifications queries up to five items at a
 * time ordered by timestamp, sorts each page newest first, drops push notifications and keys
 * already shown, and keeps the oldest item of the page as the cursor for the next query. The
 * scroll listener asks for more when fewer than five rows are shown or the last row comes into
 * view, guarded by the loading and last-page flags.
 */
package com.dorvanor.conference.SPIGlobal.fragments.notifications;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.NotificationsRecyclerAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.models.ConferenceNotifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class ActivitiesListFragment extends Fragment {

    private FragmentActivity fragmentActivity;

    private RecyclerView recyclerView;
    private NotificationsRecyclerAdapter notificationsRecyclerAdapter;
    private LinearLayoutManager layoutManager;
    private TextView emptyStateText;
    private ProgressBar progressBar;

    /**
     * Page size, used both as the query limit and as the threshold for the scroll and last-page
     * checks.
     */
    public static final int PAGE_COUNT = 5;
    /**
     * Becomes true only after the first-page query returns data; until then the scroll listener
     * never starts a load.
     */
    private boolean isFragmentInstantiated = false;
    /**
     * Set before each query and cleared in every callback path, so scrolling cannot start a second
     * query while one is running.
     */
    private boolean isLoadingNotifs = false;
    private boolean isLoadingImages = false;
    /**
     * Set when a query returns fewer than PAGE_COUNT children or nothing at all, which stops
     * further loads until onStart resets it.
     */
    private boolean isLastPage = false;

    /**
     * Rows handed to the adapter, in the order pages arrive; each page is sorted newest first
     * before it is appended.
     */
    private List<ConferenceNotifications> conferenceNotificationsList;
    /**
     * Keys of the rows in conferenceNotificationsList, checked before each add so an item read
     * twice is shown once.
     */
    private List<String> conferenceKeys;

    /**
     * Timestamp of the oldest item of the last page read; null means no page has been read yet,
     * and getNotifications branches on it.
     */
    private Long lastTimestamp;
    /**
     * Key of that same oldest item, passed with lastTimestamp to endAt so items sharing a
     * timestamp are split by key.
     */
    private String lastConferenceKey;

    private DatabaseReference userNotificationsDatabaseReference;

    public ActivitiesListFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment with an empty argument Bundle.
     */
    public static ActivitiesListFragment newInstance() {
        ActivitiesListFragment fragment = new ActivitiesListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentActivity = getActivity();
        View view = inflater.inflate(R.layout.fragment_activities_list, container, false);

        emptyStateText = (TextView) view.findViewById(R.id.textview_empty_state_text);
        emptyStateText.setText("No activities recorded");

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_list);
        // The adapter only gets data through setData once a query has returned rows.
        notificationsRecyclerAdapter = new NotificationsRecyclerAdapter(getActivity());
        layoutManager = new LinearLayoutManager(fragmentActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(notificationsRecyclerAdapter);

        // These lists are replaced again in onStart, which is where paging state is actually
        // reset.
        conferenceNotificationsList = new ArrayList<>();
        conferenceKeys = new ArrayList<>();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Do following work only when user scroll downwards
                if (dy >= 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    if (!isLoadingNotifs
                            && !isLastPage
                            && isFragmentInstantiated) {

                        // Both negated checks together mean the adapter holds fewer than
                        // PAGE_COUNT rows, so a short list keeps loading on any downward scroll,
                        // however little is on screen.
                        if (!(notificationsRecyclerAdapter.getData().size() > 0)
                                || !(notificationsRecyclerAdapter.getData().size() >= PAGE_COUNT)) {
                            getNotifications();
                        } else if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                                && firstVisibleItemPosition >= 0
                                && totalItemCount >= PAGE_COUNT) {
                            getNotifications();
                        }
                    } else {
                        Log.e("Notifs", "Not getting notifs list");
                    }
                }
            }
        });

        // The node is built from the root reference, the event id kept in preferences and the
        // current user's uid, which is read directly, so a user must be signed in when the view is
        // created.
        userNotificationsDatabaseReference = DatabaseTablesHelper
                .getUserEventNotificationsDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConstantsHelper.getPrefsEventId(fragmentActivity),
                        FirebaseAuth.getInstance().getCurrentUser().getUid()
                );

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // New lists and a cleared cursor on every start make the next getNotifications call take
        // the first-page branch and reload from the newest item.
        conferenceNotificationsList = new ArrayList<>();
        conferenceKeys = new ArrayList<>();
        lastTimestamp = null;
        isLastPage = false;
        // The first page is read asynchronously; progressBar and emptyStateText are updated only
        // when the callback runs.
        getNotifications();
    }

    private void getNotifications() {
        // The branch depends on the cursor, not on any page counter, so a page made up only of
        // push notifications still moves the next call on to older items.
        if (lastTimestamp == null) {
            isLoadingNotifs = true;

            // limitToLast on a timestamp ordering returns the PAGE_COUNT newest items, in
            // ascending order, which is why the page is sorted afterwards.
            Query getNotificationQuery = userNotificationsDatabaseReference
                    .orderByChild("timestamp")
                    .limitToLast(PAGE_COUNT);

            getNotificationQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        Log.e("Activ", "Datasnapshot not null");

                        // A short page means the node holds no older items, so later scrolls will
                        // not query again.
                        if (dataSnapshot.getChildrenCount() < PAGE_COUNT
                                || dataSnapshot.getChildrenCount() == 0) {
                            isLastPage = true;
                        }

                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<ConferenceNotifications> tempList = new ArrayList<>();

                            for (DataSnapshot conferenceNotificationSnapshot : dataSnapshot
                                    .getChildren()) {
                                // Every child becomes a model first; the push flag is only checked
                                // after sorting, so push items still count toward the page size
                                // and the cursor.
                                ConferenceNotifications conferenceNotifications = new ConferenceNotifications(
                                        false
                                        , conferenceNotificationSnapshot);
                                tempList.add(conferenceNotifications);
                            }

                            // After this descending sort the last element is the oldest item of
                            // the page, which the cursor below relies on.
                            sortByTimestamp(tempList);

                            for (ConferenceNotifications conferenceNotifications : tempList) {
                                if (!conferenceNotifications.getPushNotif()) {
                                    if (!conferenceKeys
                                            .contains(conferenceNotifications.getConferenceNotificationKey())) {
                                        conferenceNotificationsList.add(conferenceNotifications);
                                        conferenceKeys.add(conferenceNotifications
                                                .getConferenceNotificationKey());
                                    }
                                }
                            }

                            // With timestamps 500, 400, 300, 200 and 100 the cursor becomes 100
                            // and that item's key, so the next query ends at that item.
                            lastConferenceKey = tempList.get(tempList.size() - 1)
                                    .getConferenceNotificationKey();
                            lastTimestamp = tempList.get(tempList.size() - 1)
                                    .getConferenceNotificationTimestamp();

                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);

                            if (conferenceNotificationsList.size() > 0) {
                                emptyStateText.setVisibility(View.GONE);
                                // setData receives the whole accumulated list, not only the new
                                // page.
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                                // No row to scroll yet, so the next page is read at once.
                                if (!isLastPage) {
                                    getNotifications();
                                }
                            }
                        } else {
                            // The cursor is set to zero rather than left null, so a later call
                            // takes the paging branch instead of reloading the first page.
                            lastConferenceKey = "";
                            lastTimestamp = Long.valueOf(0);

                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);

                            if (conferenceNotificationsList.size() > 0) {
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        }

                        // Only from here on does the scroll listener start loading further pages.
                        isFragmentInstantiated = true;
                    } else {
                        Log.e("Activ", "No Data Found");

                        isLoadingNotifs = false;
                        // No data at the node is treated as the end of the list, so scrolling will
                        // not query again.
                        isLastPage = true;

                        emptyStateText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // The cursor is left unchanged, so a later scroll retries the same page after
                    // the loading flag is cleared.
                    Log.e("Activ", "Database Error Occurred", databaseError.toException());
                    isLoadingNotifs = false;
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            isLoadingNotifs = true;

            // endAt is inclusive, so the item at the cursor comes back as the newest entry of this
            // page; conferenceKeys filters it out, and a full page therefore adds at most four new
            // rows.
            Query getNotificationQuery = userNotificationsDatabaseReference
                    .orderByChild("timestamp")
                    .limitToLast(PAGE_COUNT)
                    .endAt(lastTimestamp.longValue(), lastConferenceKey);

            getNotificationQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        // The page count includes the repeated cursor item, so only a page of
                        // fewer than PAGE_COUNT children stops paging.
                        if (dataSnapshot.getChildrenCount() < PAGE_COUNT
                                || dataSnapshot.getChildrenCount() == 0) {
                            isLastPage = true;
                        }

                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<ConferenceNotifications> tempList = new ArrayList<>();

                            for (DataSnapshot conferenceNotificationSnapshot : dataSnapshot
                                    .getChildren()) {
                                ConferenceNotifications conferenceNotifications = new ConferenceNotifications(
                                        false
                                        , conferenceNotificationSnapshot);
                                tempList.add(conferenceNotifications);
                            }

                            sortByTimestamp(tempList);

                            for (ConferenceNotifications conferenceNotifications : tempList) {
                                if (!conferenceNotifications.getPushNotif()) {
                                    if (!conferenceKeys
                                            .contains(conferenceNotifications.getConferenceNotificationKey())) {
                                        conferenceNotificationsList.add(conferenceNotifications);
                                        conferenceKeys.add(conferenceNotifications
                                                .getConferenceNotificationKey());
                                    }
                                }
                            }

                            // Moves the cursor to the oldest item of this page, stepping further
                            // back in time on each call.
                            lastConferenceKey = tempList.get(tempList.size() - 1)
                                    .getConferenceNotificationKey();
                            lastTimestamp = tempList.get(tempList.size() - 1)
                                    .getConferenceNotificationTimestamp();

                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);

                            if (conferenceNotificationsList.size() > 0) {
                                emptyStateText.setVisibility(View.GONE);
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                // Unlike the first-page branch, an empty result here does not
                                // request the next page; further loads wait for a scroll.
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Clears the key and sets the timestamp to zero, so the next endAt
                            // call uses those values as the cursor.
                            lastConferenceKey = "";
                            lastTimestamp = Long.valueOf(0);

                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);

                            if (conferenceNotificationsList.size() > 0) {
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        isLoadingNotifs = false;
                        // An empty snapshot here ends paging the same way as on the first page.
                        isLastPage = true;

                        emptyStateText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Only the loading flag and progress bar are reset; isLastPage and the cursor
                    // stay as they were.
                    isLoadingNotifs = false;
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Sorts the given list in place, newest timestamp first, and is applied to each page before
     * filtering.
     */
    private void sortByTimestamp(final List<ConferenceNotifications> conferenceNotificationsList) {
        try {
            Collections.sort(conferenceNotificationsList, new Comparator<ConferenceNotifications>() {
                @Override
                public int compare(ConferenceNotifications o1, ConferenceNotifications o2) {
                    // Comparing o2 to o1 gives descending order; a null element or null timestamp
                    // compares as equal to anything, so such items keep no defined position.
                    return (o1 != null && o2 != null && o1.getConferenceNotificationTimestamp() != null
                            && o2.getConferenceNotificationTimestamp() != null) ? o2.getConferenceNotificationTimestamp().compareTo(o1.getConferenceNotificationTimestamp()) : 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            // The exception is only printed, and the list is left in whatever order the sort
            // reached.
            e.printStackTrace();
        }
    }

}
