/*
 * Loads one event's sessions from Firebase and shows them in a ViewPager with one tab per event
 * day. Loading is a chain of single-value reads in which each callback starts the next: the event,
 * the session list, the sessions the signed-in user joined, session keywords, the event's speaker
 * list, then pages of users matched to speakers by key. Only the last step calls setupViewPager.
 * The shared lists mSessions, mSessionsJoined and mSpeakerList and the counter speakerUserCount
 * carry data between the steps. onStart and pull-to-refresh both restart the chain from
 * getEventQuery, and onStart also increments a view counter in the database.
 */
package com.dorvanor.conference.SPIGlobal.fragments.session.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.session.ScheduleFilterActivity;
import com.dorvanor.conference.SPIGlobal.adapters.pageadapters.SchedulePageAdapter;
import com.dorvanor.conference.SPIGlobal.fragments.session.SessionListFragment;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DateFormatUtil;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.models.Speaker;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

import java.util.ArrayList;

/**
 * This is the schedule of an event, showing the sessions from different
 * days and under the day, sorted from morning to night
 */
public class ScheduleFragment extends ThemedFragment  {

    private static final String TAG = ScheduleFragment.class.getSimpleName();
    /**
     * Request code for the filter screen; onActivityResult only treats results carrying this code
     * as filter results.
     */
    private static final int REQUEST_CODE_UPDATE_FILTERS = 1;
    private TabLayout mTabLayout;
    //The adapter to set for the viewpager
    private SchedulePageAdapter mSchedulePageAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ViewPager mViewPager;
    private FragmentActivity fragmentActivity;
    private ProgressBar mProgressBar;
    private Event mEvent;
    /**
     * Sessions of the event, rebuilt by getSessionList and then changed in place by the joined,
     * keyword and speaker steps before the pager is built.
     */
    private ArrayList<Session> mSessions;
    private DatabaseReference mSessionParticipantsDatabaseReference;
    private DatabaseReference mSpeakerListDatabaseReference;
    private DatabaseReference mDatabase;
    /**
     * Ids of the sessions the current user joined, taken from the child keys of the
     * participant-sessions node.
     */
    private ArrayList<String> mSessionsJoined;
    private Query mEventSessionSpeakersQuery;
    /**
     * Listener kept in a field with its query so callSpeakerDetailsListener can detach it before
     * replacing both.
     */
    private ValueEventListener mGetAllSpeakerEventListener;
    // To maintain count of speakers for which user details are found successfully
    private int speakerUserCount = 0;

    /**
     * Speakers of the event in key order; their keys are matched against user keys while paging
     * through users.
     */
    private ArrayList<Speaker> mSpeakerList;

    /**
     * Fragment initialization
     */
    public static ScheduleFragment newInstance() {
        ScheduleFragment fragment = new ScheduleFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_session_list, container, false);
        setHasOptionsMenu(true);

        fragmentActivity = getActivity();
        // Starts as the event cached in the application. getEventQuery replaces it with a fresh
        // copy, and setupViewPager and onCreateOptionsMenu read whichever copy is current.
        mEvent = ConferenceApplication.getInstance().getEvent();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // A signed-in Firebase user is a precondition here, because getUid() is called directly on
        // the result of getCurrentUser().
        mSessionParticipantsDatabaseReference = DatabaseTablesHelper.getEventParticipantSessions(mDatabase, ConstantsHelper.getPrefsEventId(fragmentActivity), FirebaseAuth.getInstance().getCurrentUser().getUid());
        mSpeakerListDatabaseReference = DatabaseTablesHelper.getEventSpeakersListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(fragmentActivity));
        // set views
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_schedule);
        // sets viewpager for the activity
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // set toolbar title
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_schedule), false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the lists and zeroing the counter before reloading stops the paging in
                // callSpeakersList from counting matches left over from the previous load.
                if (mSessions != null) {
                    mSessions.clear();
                }
                if (mSessionsJoined != null) {
                    mSessionsJoined.clear();
                }
                if (mSpeakerList != null) {
                    mSpeakerList.clear();
                }
                speakerUserCount = 0;
                getEventQuery();
            }
        });

        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
        // The counter is zeroed on every start because callSpeakersList compares it with the size
        // of the freshly built speaker list to decide when to stop paging.
        speakerUserCount = 0;

        // The load chain runs on each start, so returning to the fragment reloads the schedule,
        // and the view counter goes up once for each start.
        getEventQuery();
        runTransaction();
    }

    /**
     * Increments the Android session-view counter under
     * event-analytics/<eventId>/sessions-views/android in a transaction. A transaction is used so
     * that concurrent increments from other clients are not lost. Firebase may call doTransaction
     * again when the stored value changes before the write completes.
     */
    private void runTransaction() {
        // Increment Total Clicks
        FirebaseDatabase.getInstance().getReference().child("event-analytics").child(ConstantsHelper.getPrefsEventId(fragmentActivity)).child("sessions-views").child("android").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData == null) {
                    return Transaction.success(mutableData);
                }

                // An absent value counts as 0, so the first view stores 1. A stored value of 41
                // becomes 42.
                Long currentValue = 0L;
                if (mutableData.getValue() != null) {
                    currentValue = (long) mutableData.getValue();
                }
                mutableData.setValue(currentValue + 1);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

            }
        });
    }

    /**
     * Sets up the viewpager to show the appropriate fragments in each
     * tab label.
     * Sets the adapter for the viewpager.
     *
     * @param viewPager viewpager to set up
     */
    private void setupViewPager(ViewPager viewPager) {
        // check if fragment is added. for "fragment not attached to an activity" issue
        if (!isAdded()) {
            // do nothing. need to re-initialize after the fragment is attached to the activity
            Log.w(TAG, "Fragment is no longer added. Ignoring view pager set up");
        } else {
            // A fresh adapter is built on each load, so a refresh replaces all day pages instead
            // of appending to them.
            mSchedulePageAdapter = new SchedulePageAdapter(getChildFragmentManager());

            /* add fragments for each day of the event */
            int days = DateFormatUtil.retrieveTimeDifferenceDays(mEvent.getEventStartTimestamp(), mEvent.getEventEndTimestamp());
            for (int i = 0; i <= days; i++) {
                // The session filter takes a one-based day number (i + 1), while the page fragment
                // receives the zero-based index i.
                ArrayList<Session> filteredSession = Session.retrieveSessionFromSpecificDay(mSessions, i + 1);
                mSchedulePageAdapter.addFragment(SessionListFragment.newInstance(filteredSession, i, "Schedule"), "Day " + Integer.toString(i + 1));
            }

            Log.d(TAG, "Number of days: " + days);

            // hide the tab layout if only one day
            if (days == 0) mTabLayout.setVisibility(View.GONE);
            mSchedulePageAdapter.notifyDataSetChanged();
            viewPager.setAdapter(mSchedulePageAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // DO NOTHING
                }

                @Override
                public void onPageSelected(int position) {
                    // DO NOTHING
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Pull-to-refresh is allowed only when the pager is idle. Dragging or settling
                    // between pages disables it, so a diagonal swipe cannot start a reload.
                    enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);

                }
            });
            mTabLayout.setupWithViewPager(viewPager);
        }
    }

    /**
     * Helper method to prevent swipe refresh when view pager is swiping/scrolling
     * from one page to another
     */
    private void enableDisableSwipeRefresh(boolean enable) {
        // The null check lets this run even when the refresh layout reference is not set.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(enable);
        }
    }

    /**
     * Retrieves event object used for adding start and end date.
     * Invokes get sessions query method with the event object.
     * Parses the event object.
     */
    private void getEventQuery() {
        Log.e(TAG, "Getting Event");
        // initial progress bar visibility
        if (!swipeRefreshLayout.isRefreshing()) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // Refresh stays disabled for the whole chain. Only hideProgressBar enables it again, and
        // every path that ends the chain calls that method.
        enableDisableSwipeRefresh(false);

        // get reference
        Query getEventQuery = DatabaseTablesHelper.getCurrentEventDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(fragmentActivity));
        // keepSynced(true) makes the Firebase client keep this location cached and synchronized,
        // so the single read can be served from the local copy.
        getEventQuery.keepSynced(true);
        // perform query to get event object then invoke get session query
        getEventQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "Event Received");
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        mEvent = new Event(dataSnapshot);
                        // The fresh timestamps are copied into the application's event because
                        // getSessionList groups sessions by day using that event, not mEvent.
                        if (mEvent != null && ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null) {
                            ConferenceApplication.getInstance().getEvent().setEventStartTimestamp(mEvent.getEventStartTimestamp());
                            ConferenceApplication.getInstance().getEvent().setEventEndTimestamp(mEvent.getEventEndTimestamp());
                        }
                        // Every branch of this listener, including cancellation and a missing
                        // event, continues to getSessionList, so the schedule still loads using
                        // the previously cached event.
                        getSessionList();
                    } else {
                        getSessionList();
                    }
                } else {
                    getSessionList();
                    Log.e(TAG, "Events table not found");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                getSessionList();
            }
        });
    }

    /**
     * Retrieves session list
     * Invokes retrieve participant session query method
     * Parses session objects.
     * <p>
     * Hides the progress bar on data cancelled
     */
    private void getSessionList() {
        // The session node is looked up by mEvent's own id, so mEvent must be non-null at this
        // point, either from the application or from the event read.
        Query sessionListQuery = DatabaseTablesHelper.getEventSessionsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mEvent.getEventId());
        sessionListQuery.keepSynced(true);
        sessionListQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "Sessions Received");
                // A new list replaces the old one, so sessions from an earlier load are never
                // kept.
                mSessions = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Session session = snapshot.getValue(Session.class);
                    // The snapshot key becomes the session id. The joined, keyword and speaker
                    // steps all match on this id.
                    session.setSessionId(snapshot.getKey());
                    mSessions.add(session);
                }

                // arrange based on day and time
                int totalDays = Session.arrangeSessionsByDayAndTime(mSessions, ConferenceApplication.getInstance().getEvent());

                Log.d(TAG, "Total number of days: " + totalDays);
                Log.d(TAG, "Retrieved sessions: " + mSessions.toString());
                Log.e(TAG, "Retriveing Joined Sessions");
                retrieveJoinedSessions();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                hideProgressBar();
                Log.e(TAG, "Error in reading session list", databaseError.toException());
            }
        });
    }

    private void hideProgressBar() {
        // Ends a load: it hides the progress bar, enables pull-to-refresh again and stops the
        // refresh spinner if a pull started the load.
        mProgressBar.setVisibility(View.GONE);
        enableDisableSwipeRefresh(true);
        // check if swipe refresh is running
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Retrieve the list of sessions joined by the current participant
     * within the current event.
     * <p>
     * Invokes retrieve session keywords method.
     * Sets mSessionsJoined variable.
     * <p>
     * Hides progress bar when data is cancelled.
     */
    private void retrieveJoinedSessions() {
        //get session id list from the user session table in firebase database
        mSessionParticipantsDatabaseReference.keepSynced(true);
        mSessionParticipantsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                /* put the session id from snapshots and put in array list */
                Log.e(TAG, "Retrived Joined Sessions");
                // Only the child keys of the participant node are used; each key is taken as the
                // id of a joined session.
                mSessionsJoined = new ArrayList<>();
                for (DataSnapshot session : dataSnapshot.getChildren()) {
                    mSessionsJoined.add(session.getKey());
                }
                Log.d(TAG, "Retrieved sessions joined list: " + mSessionsJoined.toString());

                // sets whether session was joined by user
                for (String sessionId : mSessionsJoined) {
                    for (Session session : mSessions) {
                        if (sessionId.equals(session.getSessionId())) {
                            session.setJoined(true);
                            break;
                        }
                    }
                }

                Log.e(TAG, "Retrieve Session Keywords");
                retrieveSessionKeywords();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failure here ends the chain early, so no pager is built for this load.
                hideProgressBar();
                Log.e(TAG, "Error in retrieving participant session list", databaseError.toException());
                try {
                    UiUtil.showToastMessage(getContext(), "Database error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Retrieve the mapping of keywords for each session in the event.
     * <p>
     * Sets the list of keywords for each session.
     * Invokes retrieve session speakers method.
     * <p>
     * Hides progress bar when data is cancelled
     */
    private void retrieveSessionKeywords() {
        // The keyword map lives at event-session-keywords/<eventId>, read from the root reference
        // of the default FirebaseDatabase instance.
        Query eventSessionKeywordsQuery = this.mDatabase.child("event-session-keywords").child(mEvent.getEventId());
        eventSessionKeywordsQuery.keepSynced(true);
        eventSessionKeywordsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "Session Keywords Received");
                // set session keywords for each session
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Log.d(TAG, "Retrieved session keywords snapshot: " + dataSnapshot.toString());
                    for (DataSnapshot scheduleSnapshot : dataSnapshot.getChildren()) {
                        Log.d(TAG, "Session snapshot: " + scheduleSnapshot.toString());
                        for (Session session : mSessions) {
                            // Each child of the keyword node is keyed by a session id. Sessions
                            // without a matching child are not given a new keyword list in this
                            // pass.
                            if (scheduleSnapshot.getKey().equals(session.getSessionId())) {
                                ArrayList<String> sessionKeywords = new ArrayList<String>();
                                // The keywords are the child keys under the session's node; their
                                // values are not read.
                                for (DataSnapshot keywordsSnapshot : scheduleSnapshot.getChildren()) {
                                    sessionKeywords.add(keywordsSnapshot.getKey());
                                }
                                session.setKeywords(sessionKeywords);
                            }
                        }
                    }

                    Log.e(TAG, "Retrieving Session Speakers");
                    retrieveSessionSpeakers();

                } else {
                    // A missing or empty keyword node does not stop the chain; speakers are still
                    // loaded.
                    retrieveSessionSpeakers();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                hideProgressBar();
                // As with the joined-sessions read, a cancelled keyword read ends the chain
                // without building the pager.
                UiUtil.showToastMessage(getContext(), "Database error");
            }
        });
    }


    private void retrieveSessionSpeakers() {
        Log.d(TAG, "In retrieve session speakers");
        // Key order here is needed: the user paging in callSpeakersList takes its first start key
        // from this list.
        mEventSessionSpeakersQuery = mSpeakerListDatabaseReference.orderByKey();
        // A new list per load, so speakers from a previous load are not matched again.
        mSpeakerList = new ArrayList<Speaker>();
        mGetAllSpeakerEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "Session Speakers Retrieved");
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Log.d(TAG, "Speaker datasnapshot is not null");
                    for (DataSnapshot speakerSnapshot : dataSnapshot.getChildren()) {
                        // Children arrive in key order because of orderByKey, so mSpeakerList is
                        // sorted by speaker key.
                        mSpeakerList.add(new Speaker(speakerSnapshot));
                    }

                    Log.d(TAG, "Base speaker list retrieved: " + mSpeakerList.toString());


                    if (mSpeakerList.size() > 0) {
                        Log.e(TAG, "Calling Speakers Details Listener");
                        // User paging starts at the first speaker's key with pages of 100. Users
                        // whose keys sort before the smallest speaker key cannot match any
                        // speaker, so those users are never read.
                        callSpeakersList(0, 100, mSpeakerList.get(0).getSpeakerKey());
                    } else {
                        // With no speakers there is nothing to match, so the pager is built at
                        // once and sessions are not given speaker lists.
                        hideProgressBar();
                        Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                        setupViewPager(mViewPager);
                    }
                } else {
                    hideProgressBar();
                    Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                    setupViewPager(mViewPager);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Speaker Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("Speaker Listener", "DB Error Message: " + databaseError.getMessage());
                // Even when the speaker list cannot be read, the pager is still built so the
                // sessions show without speakers.
                hideProgressBar();
                setupViewPager(mViewPager);
            }
        };

        mEventSessionSpeakersQuery.keepSynced(true);
        mEventSessionSpeakersQuery.addListenerForSingleValueEvent(mGetAllSpeakerEventListener);
    }

    /**
     * Pages through the users list ordered by key, maxCount users per query, and attaches each
     * user to the speaker with the same key. It recurses until speakerUserCount reaches the
     * speaker count or a page comes back with fewer than maxCount users. Then it assigns
     * speakers to sessions and builds the view pager. A null dataKey starts from the first user.
     * count is the page number; pages after the first start at the last key of the previous page
     * and skip that already read user.
     */
    private void callSpeakersList(final int count, final int maxCount, @Nullable final String dataKey) {

        // A start key reads a page of users beginning at that key; a null key falls through to the
        // else branch, which reads from the very first user.
        if (dataKey != null) {
            Query getUserListDatabaseReference = DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()).orderByKey().startAt(dataKey).limitToFirst(maxCount);
            getUserListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d(TAG, "In onDataChanged Speakers Details Listener");
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        // lastKey starts as the start key, so it still holds a valid key if the
                        // page yields only the repeated user.
                        String lastKey = dataKey;
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            lastKey = snapshot.getKey();
                            // Later pages start at a user already read on the previous page.
                            if (count > 0 && lastKey.equals(dataKey)) {
                                continue;
                            }
                            User user = snapshot.getValue(User.class);

                            // Put key from snapshot so the user can be matched to a speaker by key
                            if (user != null) {
                                user.setUserKey(snapshot.getKey());
                                for (int i = 0; i < mSpeakerList.size(); i++) {
                                    // Linear search for the speaker with the same key; the break
                                    // ensures each user is attached to at most one speaker and
                                    // counted at most once.
                                    if (mSpeakerList.get(i) != null && mSpeakerList.get(i).getSpeakerKey().equals(user.getUserKey())) {
                                        // This running total ends the paging recursion once it
                                        // reaches mSpeakerList.size().
                                        speakerUserCount++;
                                        mSpeakerList.get(i).setSpeakerUserObject(user);
                                        break;
                                    }
                                }
                            }
                        }

                        // Paging continues only while some speakers are unmatched and the page
                        // came back full. The repeated first user counts toward the 100 children,
                        // so each later page adds at most 99 new users. A page with fewer than 100
                        // children means the end of the user list was reached.
                        if (speakerUserCount < mSpeakerList.size() && dataSnapshot.getChildrenCount() == maxCount) {
                            // The next page starts at the key of the last user on this page, and
                            // startAt includes that key, so the next page skips it. For example,
                            // with 150 speakers and 100 matched so far, the next query starts at
                            // the last user key read here and reads up to 100 more users.
                            callSpeakersList(count + 1, 100, lastKey);
                        } else {
                            // Everything completed
                            // All speakers with complete details are found
                            try {
                                Log.e(TAG, "Received All Speaker Details");
                                Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                                // A speaker is added to a session when its session-id map has a
                                // non-null entry for that session's id. A speaker whose map holds
                                // s1 and s3 appears in the lists of both sessions. Every session,
                                // including those with no speakers, receives a new list.
                                for (Session session : mSessions) {
                                    ArrayList<Speaker> sessionSpeakers = new ArrayList<Speaker>();
                                    for (Speaker speaker : mSpeakerList) {
                                        if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                            sessionSpeakers.add(speaker);
                                        }
                                    }
                                    session.setSpeakers(sessionSpeakers);
                                }

                                // Done! update session data
                                hideProgressBar();
                                Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                                Log.e(TAG, "Session Data Completed");
                                setupViewPager(mViewPager);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                        }
                    } else {
                        // Everything completed
                        // All speakers with complete details are found
                        try {
                            Log.e(TAG, "Received All Speaker Details");
                            Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());
                            for (Session session : mSessions) {
                                ArrayList<Speaker> sessionSpeakers = new ArrayList<Speaker>();
                                for (Speaker speaker : mSpeakerList) {
                                    if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                        sessionSpeakers.add(speaker);
                                    }
                                }
                                session.setSpeakers(sessionSpeakers);
                            }

                            // Done! update session data
                            hideProgressBar();
                            Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                            Log.e(TAG, "Session Data Completed");
                            setupViewPager(mViewPager);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error", databaseError.toException());
                    // When a user page cannot be read, the pager is still built, but sessions do
                    // not receive speaker lists on this load.
                    hideProgressBar();
                    setupViewPager(mViewPager);
                }
            });
        } else {
            // Without a start key the first page begins at the first user in key order, and no
            // entry is skipped because no earlier page exists.
            Query getUserListDatabaseReference = DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()).orderByKey().limitToFirst(maxCount);
            getUserListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        String lastKey = null;
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            lastKey = snapshot.getKey();
                            User user = snapshot.getValue(User.class);

                            // Put key from snapshot so the user can be matched to a speaker by key
                            if (user != null) {
                                user.setUserKey(snapshot.getKey());
                                for (int i = 0; i < mSpeakerList.size(); i++) {
                                    if (mSpeakerList.get(i) != null && mSpeakerList.get(i).getSpeakerKey().equals(user.getUserKey())) {
                                        speakerUserCount++;
                                        mSpeakerList.get(i).setSpeakerUserObject(user);
                                        break;
                                    }
                                }
                            }
                        }

                        if (speakerUserCount < mSpeakerList.size() && dataSnapshot.getChildrenCount() == maxCount) {
                            // lastKey is non-null once the page had children, so every later page
                            // goes through the start-key branch above, which skips the repeated
                            // user.
                            callSpeakersList(count + 1, 100, lastKey);
                        } else {
                            // Everything completed
                            // All speakers with complete details are found
                            try {
                                Log.e(TAG, "Received All Speaker Details");
                                Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                                for (Session session : mSessions) {
                                    ArrayList<Speaker> sessionSpeakers = new ArrayList<Speaker>();
                                    for (Speaker speaker : mSpeakerList) {
                                        if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                            sessionSpeakers.add(speaker);
                                        }
                                    }
                                    session.setSpeakers(sessionSpeakers);
                                }

                                // Done! update session data
                                hideProgressBar();
                                Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                                Log.e(TAG, "Session Data Completed");
                                setupViewPager(mViewPager);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                        }
                    } else {
                        // Everything completed
                        // All speakers with complete details are found
                        try {
                            Log.e(TAG, "Received All Speaker Details");
                            Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());
                            for (Session session : mSessions) {
                                ArrayList<Speaker> sessionSpeakers = new ArrayList<Speaker>();
                                for (Speaker speaker : mSpeakerList) {
                                    if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                        sessionSpeakers.add(speaker);
                                    }
                                }
                                session.setSpeakers(sessionSpeakers);
                            }

                            // Done! update session data
                            hideProgressBar();
                            Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                            Log.e(TAG, "Session Data Completed");
                            setupViewPager(mViewPager);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error 2", databaseError.toException());
                    hideProgressBar();
                    setupViewPager(mViewPager);
                }
            });
        }


    }

    /**
     * Reads one speaker's user record at a time, with count as the index into mSpeakerList, and
     * recurses with count + 1 until the last speaker. The previous query and listener are detached
     * before the fields are replaced. An index outside mSpeakerList throws
     * IndexOutOfBoundsException, which the surrounding catch handles.
     */
    private void callSpeakerDetailsListener(final int count) {


        try {
            if (mEventSessionSpeakersQuery != null && mGetAllSpeakerEventListener != null) {
                mEventSessionSpeakersQuery.removeEventListener(mGetAllSpeakerEventListener);
                mEventSessionSpeakersQuery = null;
            }

            mEventSessionSpeakersQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mSpeakerList.get(count).getSpeakerKey());
            mGetAllSpeakerEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        // The user object is stored directly from the snapshot. Unlike the paged
                        // lookup, this path neither sets the user key nor changes
                        // speakerUserCount.
                        mSpeakerList.get(count).setSpeakerUserObject(dataSnapshot.getValue(User.class));
                        if (count + 1 < mSpeakerList.size()) {
                            callSpeakerDetailsListener(count + 1);
                        } else {
                            // Everything completed
                            // All speakers with complete details are found
                            Log.e(TAG, "Received All Speaker Details");
                            try {
                                Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());
                                for (Session session : mSessions) {
                                    ArrayList<Speaker> sessionSpeakers = new ArrayList<Speaker>();
                                    for (Speaker speaker : mSpeakerList) {
                                        if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                            sessionSpeakers.add(speaker);
                                        }
                                    }
                                    session.setSpeakers(sessionSpeakers);
                                }

                                // Done! update session data
                                hideProgressBar();
                                Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                                Log.e(TAG, "Session Data Completed");
                                setupViewPager(mViewPager);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                        }
                    } else {
                        // A speaker without a user record keeps no user object, and the lookup
                        // moves on to the next index.
                        if (count + 1 < mSpeakerList.size()) {
                            callSpeakerDetailsListener(count + 1);
                        } else {
                            // Everything completed
                            // All speakers with complete details are found
                            try {
                                Log.e(TAG, "Received All Speaker Details");
                                Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());
                                for (Session session : mSessions) {
                                    ArrayList<Speaker> sessionSpeakers = new ArrayList<Speaker>();
                                    for (Speaker speaker : mSpeakerList) {
                                        if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                            sessionSpeakers.add(speaker);
                                        }
                                    }
                                    session.setSpeakers(sessionSpeakers);
                                }

                                // Done! update session data
                                hideProgressBar();
                                Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                                Log.e(TAG, "Session Data Completed");
                                setupViewPager(mViewPager);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                        }
                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Speaker Detail", "DB Error Details: " + databaseError.getDetails());
                    Log.e("Speaker Detail", "DB Error Message: " + databaseError.getMessage());
                    if (count + 1 < mSpeakerList.size()) {
                        // A failed read for one speaker moves on to the next index instead of
                        // stopping the lookup.
                        callSpeakerDetailsListener(count + 1);
                    } else {
                        // Everything completed
                        // All speakers with complete details are found
                        for (Session session : mSessions) {
                            ArrayList<Speaker> sessionSpeakers = new ArrayList<Speaker>();
                            for (Speaker speaker : mSpeakerList) {
                                if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                    sessionSpeakers.add(speaker);
                                }
                            }
                            session.setSpeakers(sessionSpeakers);

                            // Done! update session data
                            hideProgressBar();
                            Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                            setupViewPager(mViewPager);
                        }
                    }
                }
            };

            mEventSessionSpeakersQuery.keepSynced(true);
            mEventSessionSpeakersQuery.addListenerForSingleValueEvent(mGetAllSpeakerEventListener);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_schedule_filters, menu);
        // The first menu item, the filter, is shown only when the current event has a non-empty
        // track list. A null event or null tracks hide it. The check uses mEvent as it is when the
        // menu is created.
        if (mEvent != null && mEvent.getEventTracks() != null) {
            if (mEvent.getEventTracks().isEmpty()) {
                menu.getItem(0).setVisible(false);
            } else {
                menu.getItem(0).setVisible(true);
            }
        } else {
            menu.getItem(0).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.item_filter:
                // start filter activity
                Intent intent = ScheduleFilterActivity.newIntent(getContext());
                // Starting the activity from the fragment sends its result back to this fragment's
                // onActivityResult with REQUEST_CODE_UPDATE_FILTERS.
                startActivityForResult(intent, REQUEST_CODE_UPDATE_FILTERS);
                // The transition is applied right after the start call so the filter screen slides
                // in from the bottom.
                AnimationUtil.slideToTopTransition((AppCompatActivity) getActivity());
                handled = true;
                break;

            default: {
                Log.w(TAG, "No implementation yet for menu item: " + item.getItemId());
                handled = false;
            }
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "In onActivityResult(...)");

        // For the filter request this method only logs whether the user changed the filters; other
        // request codes go to the superclass.
        if (requestCode == REQUEST_CODE_UPDATE_FILTERS) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "User updated filter list. Updating filter.");
            } else { // else do nothing
                Log.i(TAG, "User did not update the filter list. Doing nothing");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
