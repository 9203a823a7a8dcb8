/*
 * Loads the signed-in user's agenda for the current event from Firebase Realtime Database and
 * shows it as a tabbed pager with one tab per event day. onStart and pull-to-refresh start the
 * same chain of single-value reads: the event, its sessions, the user's joined session ids,
 * session keywords, the event's speakers, and then pages of the users list. Each step starts the
 * next from its callback, so each read sees the fields the earlier steps filled, chiefly mEvent,
 * mSessions and mSpeakerList. The chain ends by linking speakers to sessions, hiding the loading
 * indicators and building the pager through setupViewPager. onStart also bumps a per-platform view
 * counter with a database transaction that runs beside the chain.
 */
package com.dorvanor.conference.SPIGlobal.fragments.session.myagenda;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.dorvanor.conference.SPIGlobal.adapters.pageadapters.SchedulePageAdapter;
import com.dorvanor.conference.SPIGlobal.fragments.session.SessionListFragment;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DateFormatUtil;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.models.Speaker;
import com.dorvanor.conference.SPIGlobal.models.User;

import java.util.ArrayList;

/**
 * The views bound in onCreateView must exist before onStart, because the load chain and
 * dismissDialog use mProgressBar and swipeRefreshLayout without null checks.
 */
public class MyAgendaFragment extends Fragment {

    private static final String TAG = MyAgendaFragment.class.getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Root database reference. The keywords read is built from it; the other paths come from
     * DatabaseTablesHelper.
     */
    private DatabaseReference mDatabase;
    /**
     * Node of this user's joined sessions for the event. Only its child keys are read, and each
     * key is used as a session id.
     */
    private DatabaseReference mSessionParticipantsDatabaseReference;
    /**
     * Speakers node for the event. Each child becomes a Speaker whose key is later compared with
     * user keys.
     */
    private DatabaseReference mSpeakerListDatabaseReference;
    /**
     * Held in a field so that callSpeakerDetailsListener can detach the listener attached to it
     * before it points the field at a new query.
     */
    private Query mEventSessionSpeakersQuery;
    /**
     * Held beside mEventSessionSpeakersQuery so that the pair can be detached together.
     */
    private ValueEventListener mGetAllSpeakerEventListener;
    private ProgressBar mProgressBar;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private SchedulePageAdapter mSchedulePageAdapter;
    private FragmentActivity fragmentActivity;
    private Event mEvent;
    /**
     * Cumulative number of speakers matched to a user record across all pages of callSpeakersList.
     * Paging stops once it reaches mSpeakerList.size(), so it must be 0 when a new load starts.
     */
    private int speakerUserCount = 0;
    private int mDay;
    /**
     * Keys read from the participant node; rebuilt on each successful read.
     */
    private ArrayList<String> mSessionsJoined;
    /**
     * Replaced with a fresh list each time getSessionList succeeds. The later steps mark, tag and
     * link the same Session objects, and the pager then shows them.
     */
    private ArrayList<Session> mSessions;
    /**
     * Replaced with a fresh list at the start of retrieveSessionSpeakers and filled from the
     * speakers snapshot.
     */
    private ArrayList<Speaker> mSpeakerList;


    /**
     * Takes no arguments. The event comes from ConferenceApplication and preferences, and the
     * agenda is read from the database.
     */
    public static MyAgendaFragment newInstance() {
        MyAgendaFragment fragment = new MyAgendaFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_list, container, false);
        // The application's event is used here so that the participant path can be built straight
        // away; getEventQuery later replaces mEvent with one read from the database.
        mEvent = ConferenceApplication.getInstance().getEvent();
        fragmentActivity = getActivity();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Needs a signed-in user: the current user's uid picks the joined-sessions node, and this
        // reference is fixed for the life of the view.
        mSessionParticipantsDatabaseReference = DatabaseTablesHelper.getEventParticipantSessions(mDatabase,
                mEvent.getEventId(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Built from the application's root reference and the application's event id, not from
        // mDatabase or mEvent.
        mSpeakerListDatabaseReference = DatabaseTablesHelper.getEventSpeakersListDatabaseReference
                (ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConferenceApplication.getInstance().getEvent().getEventId());

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_schedule);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_my_agenda), false);

        // A pull-to-refresh clears the cached lists and the match counter, then reruns the load
        // chain. It does not call runTransaction, so a refresh does not add to the view counter.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(mSessions != null) {
                    mSessions.clear();
                }
                if(mSessionsJoined != null) {
                    mSessionsJoined.clear();
                }
                if(mSpeakerList != null) {
                    mSpeakerList.clear();
                }
                // Without this reset a stale count could end paging early. If the last load
                // matched 5 of 5 speakers, the new first page would start at 5, meet 5 < 5 as
                // false, and stop before any new matches were made.
                speakerUserCount = 0;
                getEventQuery();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset for the same reason as in onRefresh, because onStart runs again each time the
        // fragment becomes visible.
        speakerUserCount = 0;
        //Get current event
        getEventQuery();
        // Started right after the load chain and not awaited; its result does not affect the
        // agenda.
        runTransaction();
    }

    /**
     * Adds one to event-analytics/<event id>/sessions-views/android. Because it is a transaction,
     * concurrent increments from other devices are not lost: Firebase reruns doTransaction with
     * the newer value when the write races.
     */
    private void runTransaction()  {
        FirebaseDatabase.getInstance()
                .getReference()
                .child("event-analytics")
                .child(ConstantsHelper.getPrefsEventId(fragmentActivity))
                .child("sessions-views")
                .child("android")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // A null holder is passed back unchanged as a success.
                        if(mutableData == null) {
                            return Transaction.success(mutableData);
                        }

                        // A missing node counts as 0, so the first view writes 1. A number stored
                        // by the database reads back as Long, hence the cast.
                        long currentAttendanceCount = 0;
                        if(mutableData.getValue() != null) {
                            currentAttendanceCount = (Long) mutableData.getValue();
                        }
                        // For example, a stored 41 becomes 42. If another client wrote first, this
                        // runs again on that client's value.
                        mutableData.setValue(currentAttendanceCount+1);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                    }
                });
    }

    /**
     * Builds a new adapter on every call. The end of the speaker step and several failure paths
     * call it, so the pager appears even when some data is missing.
     */
    private void setupViewPager(ViewPager viewPager) {
        // Database callbacks can arrive after the fragment has left its activity. The child
        // fragment manager and the tab pages need an attached fragment, so the pager is skipped in
        // that case.
        if (!isAdded()) {
            Log.w(TAG, "Fragment is no longer added. Ignoring view pager set up");
            return;
        }
        // The day pages are nested fragments, so they belong to this fragment's child manager.
        mSchedulePageAdapter = new SchedulePageAdapter(getChildFragmentManager());

        // The loop runs from 0 to days inclusive, giving days + 1 tabs. If the helper returns 2,
        // the tabs are Day 1, Day 2 and Day 3.
        int days = DateFormatUtil.retrieveTimeDifferenceDays(mEvent.getEventStartTimestamp(),
                mEvent.getEventEndTimestamp());

        //populate view pager
        for (int mDay = 0; mDay <= days; mDay++) {
            // The filter gets a 1-based day number (day index + 1), while SessionListFragment
            // receives the 0-based index.
            ArrayList<Session> filteredSession = Session.retrieveSessionFromSpecificDay(mSessions, mDay + 1);
            mSchedulePageAdapter.addFragment(SessionListFragment.newInstance(filteredSession, mDay, "My Agenda"),
                    "Day " + Integer.toString(mDay + 1));
        }
        mSchedulePageAdapter.notifyDataSetChanged();

        viewPager.setAdapter(mSchedulePageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh is turned off while the user swipes between pages and turned
                // back on once the pager is idle, so a sideways swipe is not read as a refresh.
                enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });
        // Tab labels come from the titles given to addFragment.
        mTabLayout.setupWithViewPager(viewPager);
    }

    private void enableDisableSwipeRefresh(boolean enable) {
        // Guards against a callback that arrives before the view has bound the layout.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(enable);
        }
    }

    /**
     * Starts the load chain. The progress bar is shown only when the refresh spinner is not
     * already turning, so two indicators never show at once.
     */
    private void getEventQuery() {
        if (!swipeRefreshLayout.isRefreshing()) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // Refresh stays off until dismissDialog turns it back on, which stops a second chain from
        // starting during a load.
        enableDisableSwipeRefresh(false);

        // The event id comes from stored preferences, not from mEvent.
        Query getEventQuery = DatabaseTablesHelper.getCurrentEventDatabaseReference(ConferenceApplication
                .getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(fragmentActivity));
        // keepSynced keeps this path cached and current, so the single-value read can be answered
        // from the local cache when offline.
        getEventQuery.keepSynced(true);
        getEventQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        Log.i(TAG, "Event data snapshot Value is not null");
                        // From here on, mEvent holds the event read from the database;
                        // getSessionList and retrieveSessionKeywords use its id.
                        mEvent = new Event(dataSnapshot);

                        // Copies the fresh start and end times into the application's event.
                        // arrangeSessionsByDayAndTime reads that object, while setupViewPager
                        // reads mEvent, so both see the same dates.
                        if (mEvent != null && ConferenceApplication.getInstance() != null
                                && ConferenceApplication.getInstance().getEvent() != null) {
                            ConferenceApplication.getInstance().getEvent()
                                    .setEventStartTimestamp(mEvent.getEventStartTimestamp());
                            ConferenceApplication.getInstance().getEvent()
                                    .setEventEndTimestamp(mEvent.getEventEndTimestamp());
                        }

                        // Every outcome of this read, including empty data and cancellation, moves
                        // on to the session list; a failed read leaves mEvent as the application's
                        // event.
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
                // A failed event read still loads sessions, using the event already in mEvent.
                getSessionList();
            }
        });
    }

    /**
     * Needs mEvent to be set; its id selects the sessions node.
     */
    private void getSessionList() {
        Query sessionListQuery = DatabaseTablesHelper
                .getEventSessionsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        mEvent.getEventId());
        sessionListQuery.keepSynced(true);
        sessionListQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A fresh list, so a refresh never mixes in Session objects from an earlier load.
                mSessions = new ArrayList<>();
                for (DataSnapshot sessionSnapshot : dataSnapshot.getChildren()) {
                    Session session = sessionSnapshot.getValue(Session.class);
                    // The snapshot key becomes the session id. The joined, keyword and speaker
                    // steps all match sessions on this id.
                    session.setSessionId(sessionSnapshot.getKey());
                    mSessions.add(session);
                }

                // Sorted by the application's event, whose timestamps getEventQuery may just have
                // updated. The per-day tabs keep this order.
                Session.arrangeSessionsByDayAndTime(mSessions, ConferenceApplication.getInstance().getEvent());

                Log.d(TAG, "Retrieved sessions: " + mSessions.toString());

                // Sessions must be loaded first, because the joined step marks these objects.
                retrieveJoinedSessions();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read ends the chain here: the indicators are hidden but no pager is
                // built.
                dismissDialog();
                Log.e(TAG, "Error in reading session list", databaseError.toException());
            }
        });
    }


    /**
     * Ends the loading state. This is the only place in the chain that turns refresh back on after
     * getEventQuery turned it off.
     */
    private void dismissDialog() {
        mProgressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setEnabled(true);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Marks each session the user has joined. It runs only after getSessionList has filled
     * mSessions.
     */
    private void retrieveJoinedSessions() {
        mSessionParticipantsDatabaseReference.keepSynced(true);
        mSessionParticipantsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only the child keys matter; the values under each joined session are ignored.
                mSessionsJoined = new ArrayList<>();
                for (DataSnapshot sessionJoinedDataSnapshot : dataSnapshot.getChildren()) {
                    mSessionsJoined.add(sessionJoinedDataSnapshot.getKey());
                }
                Log.d(TAG, "Retrieved sessions joined list: " + mSessionsJoined.toString());

                // For each joined id, the first session with that id is marked and the inner scan
                // stops. Ids without a matching session are skipped, and sessions that are not
                // listed are left unchanged.
                for (String joinedSessionId : mSessionsJoined) {
                    for (Session session : mSessions) {
                        if (joinedSessionId.equals(session.getSessionId())) {
                            session.setJoined(true);
                            break;
                        }
                    }
                }

                // Called only after every joined id has been checked, so the rest of the chain
                // sees the final joined flags.
                retrieveSessionKeywords();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissDialog();
                Log.e(TAG, "Error in retrieving participant session list", databaseError.toException());
                // Showing the toast needs a context. The try block absorbs a failure when the
                // fragment is no longer attached.
                try {
                    UiUtil.showToastMessage(getContext(), "Database error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads event-session-keywords/<event id>; each child is keyed by a session id, and its own
     * child keys are that session's keywords.
     */
    private void retrieveSessionKeywords() {
        Query eventSessionKeywordsQuery = mDatabase.child("event-session-keywords")
                .child(mEvent.getEventId());
        eventSessionKeywordsQuery.keepSynced(true);
        eventSessionKeywordsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        Log.d(TAG, "Retrieved session keywords snapshot: " + dataSnapshot.toString());

                        // For a matching session the keyword list is replaced, not merged. A
                        // session with no entry here keeps whatever keywords it already had.
                        for (DataSnapshot scheduleSnapshot : dataSnapshot.getChildren()) {
                            Log.d(TAG, "Session snapshot: " + scheduleSnapshot.toString());
                            for (Session session : mSessions) {
                                if (scheduleSnapshot.getKey().equals(session.getSessionId())) {
                                    ArrayList<String> sessionKeywords = new ArrayList<String>();
                                    for (DataSnapshot keywordSnapshot : scheduleSnapshot.getChildren()) {
                                        sessionKeywords.add(keywordSnapshot.getKey());
                                    }
                                    session.setKeywords(sessionKeywords);
                                }
                            }
                        }
                        // Every branch goes on to the speakers, so missing keywords never block
                        // the agenda.
                        retrieveSessionSpeakers();
                    } else {
                        retrieveSessionSpeakers();
                    }
                } else {
                    retrieveSessionSpeakers();
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Like the other cancel paths before the speaker step, this ends the chain without
                // building the pager.
                dismissDialog();
                try {
                    UiUtil.showToastMessage(getContext(), "Database error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the event's speakers, then starts paging the users list to attach a user record to
     * each speaker.
     */
    private void retrieveSessionSpeakers() {
        Log.d(TAG, "In retrieve session speakers");
        // Ordered by key, so mSpeakerList.get(0) holds the smallest speaker key. Paging then
        // starts there, which skips users whose keys sort before every speaker.
        mEventSessionSpeakersQuery = mSpeakerListDatabaseReference.orderByKey();

        // Created before the read, so callSpeakersList and callSpeakerDetailsListener index into
        // the list for this load.
        mSpeakerList = new ArrayList<>();

        mGetAllSpeakerEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        Log.d(TAG, "Speaker datasnapshot is not null");
                        for (DataSnapshot snapshot :
                                dataSnapshot.getChildren()) {
                            mSpeakerList.add(new Speaker(snapshot));
                        }

                        Log.d(TAG, "Base speaker list retrieved: " + mSpeakerList.toString());

                        if (mSpeakerList.size() > 0) {
                            Log.e(TAG, "Calling Speakers Details Listener");
                            // First page: count 0 means no key will be skipped as a repeat, 100
                            // users per page, starting at the smallest speaker key.
                            callSpeakersList(0, 100, mSpeakerList.get(0).getSpeakerKey());
                        } else {
                            // With no speakers, the pager is built without calling setSpeakers on
                            // any session.
                            dismissDialog();
                            Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                            setupViewPager(mViewPager);
                        }
                    } else {
                        dismissDialog();
                        Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                        setupViewPager(mViewPager);
                    }
                } else {
                    dismissDialog();
                    Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                    setupViewPager(mViewPager);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Speaker Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("Speaker Listener", "DB Error Message: " + databaseError.getMessage());
                // Even when the speaker read fails, the pager is built from sessions without
                // speakers.
                dismissDialog();
                setupViewPager(mViewPager);
            }
        };

        // The listener fires once; the query is kept synced so the read can come from cache.
        mEventSessionSpeakersQuery.keepSynced(true);
        mEventSessionSpeakersQuery.addListenerForSingleValueEvent(mGetAllSpeakerEventListener);
    }


    /**
     * Pages through the users list 100 keys at a time, ordered by key, and attaches each matching
     * user to its Speaker. speakerUserCount is cumulative across pages, which is why onStart and
     * onRefresh reset it to 0 before a new load. The chain ends when the count reaches
     * mSpeakerList.size() or a page comes back empty or not full; either way sessions are linked
     * to speakers and the pager is built.
     */
    private void callSpeakersList(final int count, final int maxCount, @Nullable final String dataKey) {
        // A non-null key pages from that key on. The null-key branch below starts at the first
        // user instead and handles each child without the repeat check.
        if (dataKey != null) {
            // With dataKey "k" and maxCount 100, this returns the first 100 users whose key sorts
            // at or after "k".
            Query getUserListDatabaseReference = DatabaseTablesHelper
                    .getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference())
                    .orderByKey().startAt(dataKey).limitToFirst(maxCount);

            getUserListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    // An empty page ends paging. Sessions are linked with whatever speakers were
                    // matched so far.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        String lastKey = null;
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            lastKey = snapshot.getKey();
                            // startAt is inclusive, so a later page repeats the previous page's
                            // last user, which was already handled.
                            if (count > 0 && lastKey.equals(dataKey)) {
                                continue;
                            }
                            User user = snapshot.getValue(User.class);
                            // Records that do not map to User are skipped and count toward
                            // nothing.
                            if (user != null) {
                                user.setUserKey(snapshot.getKey());

                                // Each user is checked against the speakers in order. The first
                                // speaker with the same key gets the user and the count rises by
                                // one, so a user fills at most one speaker.
                                for (int i = 0; i < mSpeakerList.size(); i++) {
                                    if (mSpeakerList.get(i) != null && mSpeakerList.get(i).getSpeakerKey().
                                            equals(user.getUserKey())) {
                                        speakerUserCount = speakerUserCount + 1;
                                        mSpeakerList.get(i).setSpeakerUserObject(user);
                                        break;
                                    }

                                }
                            }
                        }

                        // Paging continues while speakers remain unmatched and this page was full.
                        int nextCount = speakerUserCount;
                        // A page shorter than maxCount means the users list is used up. With 100
                        // children, 30 speakers and 25 matched, paging continues; with 60 children
                        // it ends whatever the count is.
                        if (nextCount < mSpeakerList.size() && dataSnapshot.getChildrenCount() >= maxCount) {
                            // The next page starts at this page's last user key. count holds the
                            // number of pages read so far.
                            callSpeakersList(count + 1, 100, lastKey);
                        } else {
                            try {
                                Log.e(TAG, "Received All Speaker Details");
                                Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                                // A speaker belongs to a session when its session-id map has any
                                // value for that session's id. Each session gets a new list, so a
                                // refresh replaces the earlier links.
                                for (Session session : mSessions) {
                                    ArrayList<Speaker> sessionSpeakers = new ArrayList<>();
                                    for (Speaker speaker : mSpeakerList) {
                                        if (speaker.getSessionIdList() != null &&
                                                speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                            sessionSpeakers.add(speaker);
                                        }
                                    }
                                    session.setSpeakers(sessionSpeakers);
                                }
                                // Runs before setupViewPager, so refresh is turned back on even if
                                // the fragment is no longer added and no pager is built.
                                dismissDialog();
                                Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                                Log.e(TAG, "Session Data Completed");

                                setupViewPager(mViewPager);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                        }
                    } else {
                        // The empty-page path does the same linking and pager set-up as the end of
                        // paging.
                        try {
                            Log.e(TAG, "Received All Speaker Details");
                            Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                            for (Session session : mSessions) {
                                ArrayList<Speaker> sessionSpeakers = new ArrayList<>();
                                for (Speaker speaker : mSpeakerList) {
                                    if (speaker.getSessionIdList() != null &&
                                            speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                        sessionSpeakers.add(speaker);
                                    }
                                }
                                session.setSpeakers(sessionSpeakers);
                            }
                            dismissDialog();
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
                    // Cancelling a page builds the pager without linking speakers, so sessions
                    // keep their earlier speaker lists, if any.
                    Log.e(TAG, "Error in reading user list", databaseError.toException());
                    dismissDialog();
                    setupViewPager(mViewPager);
                }
            });
        } else {
            // The same paging from the first user. With no start key there is no repeated first
            // child, so no key is skipped; any later page passes lastKey and goes through the
            // branch above.
            Query getUserListDatabaseReference = DatabaseTablesHelper
                    .getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference())
                    .orderByKey().limitToFirst(maxCount);

            getUserListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        String lastKey = null;
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            lastKey = snapshot.getKey();
                            User user = snapshot.getValue(User.class);
                            if (user != null) {
                                user.setUserKey(snapshot.getKey());

                                for (int i = 0; i < mSpeakerList.size(); i++) {
                                    if (mSpeakerList.get(i) != null && mSpeakerList.get(i).getSpeakerKey().
                                            equals(user.getUserKey())) {
                                        speakerUserCount = speakerUserCount + 1;
                                        mSpeakerList.get(i).setSpeakerUserObject(user);
                                        break;
                                    }

                                }
                            }
                        }

                        // The same stop rule as in the keyed branch: go on only while speakers
                        // remain unmatched and the page was full.
                        int nextCount = speakerUserCount;
                        if (nextCount < mSpeakerList.size() && dataSnapshot.getChildrenCount() >= maxCount) {
                            callSpeakersList(count + 1, 100, lastKey);
                        } else {
                            try {
                                Log.e(TAG, "Received All Speaker Details");
                                Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                                // The same session-to-speaker linking as in the keyed branch.
                                for (Session session : mSessions) {
                                    ArrayList<Speaker> sessionSpeakers = new ArrayList<>();
                                    for (Speaker speaker : mSpeakerList) {
                                        if (speaker.getSessionIdList() != null &&
                                                speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                            sessionSpeakers.add(speaker);
                                        }
                                    }
                                    session.setSpeakers(sessionSpeakers);
                                }
                                dismissDialog();
                                Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                                Log.e(TAG, "Session Data Completed");

                                setupViewPager(mViewPager);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                        }
                    } else {
                        // An empty first page ends here with linking and pager set-up.
                        try {
                            Log.e(TAG, "Received All Speaker Details");
                            Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                            for (Session session : mSessions) {
                                ArrayList<Speaker> sessionSpeakers = new ArrayList<>();
                                for (Speaker speaker : mSpeakerList) {
                                    if (speaker.getSessionIdList() != null &&
                                            speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                        sessionSpeakers.add(speaker);
                                    }
                                }
                                session.setSpeakers(sessionSpeakers);
                            }
                            dismissDialog();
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
                    // As in the keyed branch, a cancelled read still shows the pager.
                    Log.e(TAG, "Error in reading user list", databaseError.toException());
                    dismissDialog();
                    setupViewPager(mViewPager);
                }
            });
        }


    }

    /**
     * Reads one user record per speaker, one after another. Call k reads the user keyed by speaker
     * k's key, stores it, and then calls itself with k + 1. When the last speaker is stored, it
     * links sessions to speakers and builds the pager.
     */
    private void callSpeakerDetailsListener(final int count) {
        try {
            // A count outside the list does nothing. The catch below absorbs an index error if the
            // list shrinks while reads are still pending.
            if (count < mSpeakerList.size()) {
                if (mEventSessionSpeakersQuery != null && mGetAllSpeakerEventListener != null) {
                    // Detaches the listener saved in the fields before both fields are pointed at
                    // this speaker's query.
                    mEventSessionSpeakersQuery.removeEventListener(mGetAllSpeakerEventListener);
                    mEventSessionSpeakersQuery = null;
                }

                mEventSessionSpeakersQuery = DatabaseTablesHelper
                        .getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                                mSpeakerList.get(count).getSpeakerKey());
                mGetAllSpeakerEventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            if (mSpeakerList.get(count) != null) {
                                // Stores whatever the snapshot maps to, including null when the
                                // user node is missing.
                                mSpeakerList.get(count).setSpeakerUserObject(dataSnapshot.getValue(User.class));
                            }

                            int nextCount = count + 1;
                            if (nextCount < mSpeakerList.size()) {
                                callSpeakerDetailsListener(nextCount);
                            } else {
                                try {
                                    Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                                    for (Session session : mSessions) {
                                        ArrayList<Speaker> sessionSpeakers = new ArrayList<>();
                                        for (Speaker speaker : mSpeakerList) {
                                            if (speaker.getSessionIdList() != null &&
                                                    speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                                sessionSpeakers.add(speaker);
                                            }
                                        }
                                        session.setSpeakers(sessionSpeakers);
                                    }
                                    dismissDialog();
                                    Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());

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
                        // A failed read skips to the next speaker. After the last speaker this
                        // path only logs; it does not hide the indicators or build the pager.
                        int nextCount = count + 1;
                        if (nextCount < mSpeakerList.size()) {
                            callSpeakerDetailsListener(nextCount);
                        } else {
                            Log.d(TAG, "Cancelled: COMPLETE Speaker details: " + mSpeakerList.toString());
                        }
                    }
                };

                mEventSessionSpeakersQuery.keepSynced(true);
                mEventSessionSpeakersQuery.addListenerForSingleValueEvent(mGetAllSpeakerEventListener);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }


}
