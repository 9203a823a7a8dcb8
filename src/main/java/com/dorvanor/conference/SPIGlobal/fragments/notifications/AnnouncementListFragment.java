/*
 * Shows the current event's push notifications from Firebase Realtime Database as a list that
 * loads PAGE_COUNT entries at a time, newest first. onCreateView builds the views, the adapter,
 * the scroll listener and the event's database reference; onStart then clears the collected lists
 * and the paging cursor and asks for the first page. getNotifications queries by
 * send_by_timestamp, either for the newest page or for the page ending at the saved cursor. It
 * sorts each page newest first, keeps push notifications whose key it does not hold yet, and hands
 * the growing list to the adapter. The scroll listener asks for the next page near the bottom,
 * gated by the loading, last-page and instantiated flags that the query callbacks set.
 */
package com.dorvanor.conference.SPIGlobal.fragments.notifications;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class AnnouncementListFragment extends ThemedFragment {

    /**
     * Size of each query, and also the threshold the scroll listener uses: with fewer rows than
     * this in the adapter, it loads on any downward scroll.
     */
    public static final int PAGE_COUNT = 5;
    /**
     * Paging cursor: null until a page has arrived after onStart, then the send_by_timestamp of
     * the oldest row of the last page, paired with lastConferenceKey in endAt.
     */
    private Long lastTimestamp;

    /*Firebase databases*/
    private DatabaseReference eventNotificationsDatabaseReference;

    private ProgressBar progressBar;
    private TextView emptyStateText;

    /*notifications recycler adapter*/
    private NotificationsRecyclerAdapter notificationsRecyclerAdapter;

    private RecyclerView recyclerView;
    /**
     * Key of the oldest row of the last page; it breaks ties in endAt when several rows share
     * lastTimestamp.
     */
    private String lastConferenceKey;

    /**
     * Rows gathered across all pages since onStart, with older pages appended after newer ones;
     * the whole list goes to the adapter after each page.
     */
    private List<ConferenceNotifications> conferenceNotificationsList;
    /**
     * Keys of the rows in conferenceNotificationsList, checked before each add so that a row
     * fetched twice is shown once.
     */
    private List<String> conferenceKeys;

    private FragmentActivity fragmentActivity;

    /*Pages containing variables*/
    private boolean isFragmentInstantiated = false;
    /**
     * True while a query is in flight, so the scroll listener does not start another; every
     * callback path clears it, onCancelled included.
     */
    private boolean isLoadingNotifs = false;
    private boolean isLoadingImages = false;
    /**
     * Set when a page returns fewer than PAGE_COUNT children or no value; it stops scroll-driven
     * loads until onStart resets it.
     */
    private boolean isLastPage = false;
    private LinearLayoutManager layoutManager;

    /**
     * Creates the fragment with an empty argument Bundle; nothing here reads the arguments.
     */
    public static AnnouncementListFragment newInstance() {
        AnnouncementListFragment fragment = new AnnouncementListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AnnouncementListFragment() {
        //Required public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_announcement_list, container, false);
        // Kept for the layout manager and for reading the event id from preferences at the end of
        // this method.
        fragmentActivity = getActivity();

        emptyStateText = (TextView)view.findViewById(R.id.textview_empty_state_text);
        emptyStateText.setText("No announcements found");

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view_list);

        notificationsRecyclerAdapter = new NotificationsRecyclerAdapter(getActivity());
        layoutManager = new LinearLayoutManager(fragmentActivity);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(notificationsRecyclerAdapter);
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

                // Only downward or zero movement counts, so scrolling up never triggers a load.
                if (dy >= 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // Loads only when no query is running, more pages may exist and a first page
                    // has already come back with data.
                    if (!isLoadingNotifs && !isLastPage && isFragmentInstantiated) {
                        if (notificationsRecyclerAdapter.getData().size() > 0 && notificationsRecyclerAdapter.getData().size() >= PAGE_COUNT) {
                            // Fires when the last row is visible. Example: with 10 rows, first
                            // visible position 6 and 4 visible rows, 6 + 4 >= 10, so the next page
                            // is requested.
                            if ((visibleItemCount + firstVisibleItemPosition >= totalItemCount)
                                    && firstVisibleItemPosition >= 0
                                    && totalItemCount >= PAGE_COUNT) {
                                getNotifications();
                            }
                        } else {
                            // With fewer than PAGE_COUNT rows the list may not fill the screen, so
                            // any downward scroll event asks for more without checking position.
                            Log.e("Notifs", "Should be getting notif list again");
                            getNotifications();
                        }
                    } else {
                        Log.e("Notifs", "Not getting notifs list");
                    }
                }
            }
        });

        // Built from the event id saved in preferences; onStart runs after onCreateView in the
        // fragment lifecycle, so this is set before onStart calls getNotifications.
        eventNotificationsDatabaseReference = DatabaseTablesHelper.getEventNotificationsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(fragmentActivity));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fresh lists and a cleared cursor make the next getNotifications take the first-page
        // branch, so each start reloads from the newest items.
        conferenceNotificationsList = new ArrayList<>();
        conferenceKeys = new ArrayList<>();
        isLastPage = false;
        lastTimestamp = null;
        getNotifications();
    }

    /**
     * Starts one asynchronous single-value read and applies the result in its callback to the
     * lists, the cursor, the flags and the views; nothing is returned.
     */
    private void getNotifications() {

        // A null cursor means nothing has been loaded since onStart, so this fetches the newest
        // page. Otherwise it pages backwards from the saved cursor.
        if (lastTimestamp == null) {

            isLoadingNotifs = true;
            // limitToLast on the ascending send_by_timestamp order returns the PAGE_COUNT newest
            // rows.
            Query getNotificationQuery = eventNotificationsDatabaseReference.orderByChild("send_by_timestamp").limitToLast(PAGE_COUNT);

            getNotificationQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // No value means there are no notifications under this reference, so loading
                    // stops and the empty state shows.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        // Example: 3 children with PAGE_COUNT 5 marks this as the last page.
                        if (dataSnapshot.getChildrenCount() < PAGE_COUNT || dataSnapshot.getChildrenCount() == 0) {
                            isLastPage = true;
                        }

                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<ConferenceNotifications> tempList = new ArrayList<>();

                            for (DataSnapshot item : dataSnapshot.getChildren()) {
                                tempList.add(new ConferenceNotifications(true, item));
                            }

                            // Sorting newest first makes the last element the oldest, and that
                            // element becomes the cursor. Example: timestamps 100, 300, 200 sort
                            // to 300, 200, 100, so lastTimestamp becomes 100, paired with that
                            // row's key.
                            sortByTimestamp(tempList);

                            for (ConferenceNotifications conferenceNotificationItem : tempList) {
                                // Rows that are not push notifications still move the cursor but
                                // are never shown, so a page can add fewer rows than it fetched.
                                if (conferenceNotificationItem.getPushNotif() && !conferenceKeys.contains(conferenceNotificationItem.getConferenceNotificationKey())) {
                                    conferenceNotificationsList.add(conferenceNotificationItem);
                                    conferenceKeys.add(conferenceNotificationItem.getConferenceNotificationKey());
                                }
                            }

                            /*Setting keys for the next page*/
                            lastConferenceKey = tempList.get(tempList.size() - 1).getConferenceNotificationKey();
                            lastTimestamp = tempList.get(tempList.size() - 1).getConferenceNotificationTimestamp();

                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);
                            // The adapter gets the whole accumulated list, not just this page.
                            if (conferenceNotificationsList.size() > 0) {
                                emptyStateText.setVisibility(View.GONE);
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                                // No row to scroll yet, so the next page is read at once.
                                if (!isLastPage) {
                                    getNotifications();
                                }
                            }
                        } else {
                            // The cursor is set to 0 and an empty key rather than null, so a later
                            // call takes the paging branch.
                            lastConferenceKey = "";
                            lastTimestamp = (long) 0;

                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);
                            if (conferenceNotificationsList.size() > 0) {
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        }
                        // Set only here, after a first-page response with a value. Until then the
                        // scroll listener never loads; an empty result leaves the flag false, and
                        // onCancelled leaves it as it was.
                        isFragmentInstantiated = true;
                    } else {
                        isLoadingNotifs = false;
                        isLastPage = true;
                        emptyStateText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Clears the loading flag but leaves isLastPage as it was, so a later scroll
                    // or onStart can request again.
                    Log.e("Notifs", "Loading notifications cancelled: " + databaseError.getMessage());
                    isLoadingNotifs = false;
                    progressBar.setVisibility(View.GONE);
                }

            });

        } else {

            isLoadingNotifs = true;
            // endAt is inclusive, so the previous page's oldest row comes back again and the key
            // check below drops it; a full page therefore adds at most PAGE_COUNT - 1 new rows.
            Query getNotificationQuery = eventNotificationsDatabaseReference.orderByChild("send_by_timestamp").limitToLast(PAGE_COUNT).endAt(lastTimestamp, lastConferenceKey);

            getNotificationQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        // Example: if only 2 rows are left at or before the cursor, 2 < 5, so
                        // scrolling requests no further page.
                        if (dataSnapshot.getChildrenCount() < PAGE_COUNT || dataSnapshot.getChildrenCount() == 0) {
                            isLastPage = true;
                        }

                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<ConferenceNotifications> tempList = new ArrayList<>();

                            for (DataSnapshot item : dataSnapshot.getChildren()) {
                                tempList.add(new ConferenceNotifications(true, item));
                            }

                            sortByTimestamp(tempList);

                            for (ConferenceNotifications conferenceNotificationItem : tempList) {
                                // Same filter as for the first page: it skips non-push rows and
                                // the repeated boundary row.
                                if (conferenceNotificationItem.getPushNotif() && !conferenceKeys.contains(conferenceNotificationItem.getConferenceNotificationKey())) {
                                    conferenceNotificationsList.add(conferenceNotificationItem);
                                    conferenceKeys.add(conferenceNotificationItem.getConferenceNotificationKey());
                                }
                            }

                            /*Setting keys for the next page*/
                            lastConferenceKey = tempList.get(tempList.size() - 1).getConferenceNotificationKey();
                            lastTimestamp = tempList.get(tempList.size() - 1).getConferenceNotificationTimestamp();

                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);
                            // Unlike the first-page branch, an empty result here does not request
                            // another page at once; loading resumes only when the user scrolls.
                            if (conferenceNotificationsList.size() > 0) {
                                emptyStateText.setVisibility(View.GONE);
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Same non-null reset as in the first-page branch.
                            lastConferenceKey = "";
                            lastTimestamp = (long) 0;

                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);
                            if (conferenceNotificationsList.size() > 0) {
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // A missing value is handled like the end of the data: loading stops and
                        // the empty state shows.
                        isLoadingNotifs = false;
                        isLastPage = true;
                        emptyStateText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Notifs", "Loading notifications cancelled: " + databaseError.getMessage());
                    isLoadingNotifs = false;
                    progressBar.setVisibility(View.GONE);
                }

            });
        }
    }
    /*Sort notifications by timestamp, newest first*/
    private void sortByTimestamp(List<ConferenceNotifications> conferenceNotificationsList) {
        try {
            Collections.sort(conferenceNotificationsList, new Comparator<ConferenceNotifications>() {
                @Override
                public int compare(ConferenceNotifications s1, ConferenceNotifications s2) {
                    if (s1 != null && s2 != null && s1.getConferenceNotificationTimestamp() != null && s2.getConferenceNotificationTimestamp() != null) {
                        return s2.getConferenceNotificationTimestamp().compareTo(s1.getConferenceNotificationTimestamp());
                    } else {
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            // The exception is printed and not rethrown, so the caller goes on with the list in
            // whatever order it was left.
            e.printStackTrace();
        }
    }

}
