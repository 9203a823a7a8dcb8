/*
 * Shows one day's conference sessions, narrowed by a filter type, and lets the signed-in user join
 * or leave a session after confirming in a dialog. newInstance packs the arguments, onCreate reads
 * them back, and onCreateView builds both dialogs, the per-user database reference and the list
 * views. onResume attaches the adapter and a Firebase child listener, and onStop removes the
 * listener and dismisses any open dialog. A button press stores the session in mSessionToProcess
 * and shows a dialog. The dialog's answer comes back through onPositivePressed or
 * onNegativePressed, which lead to joinSession or unjoinSession writing under
 * event-session-participants.
 */
package com.dorvanor.conference.SPIGlobal.fragments.session;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.SessionAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.views.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Both dialogs report to the same two callback methods, so those methods tell which dialog
 * answered by checking which one is currently added.
 */
public class SessionListFragment extends Fragment implements CustomDialog.CustomDialogCallbacks {
    private static final String TAG = SessionListFragment.class.getSimpleName();

    /**
     * Bundle keys that newInstance writes and onCreate reads back; both sides must use the same
     * constants.
     */
    private static final String ARG_SESSIONS = ConferenceApplication.class.getPackage() + ".sessions";
    private static final String ARG_DAY_NUMBER = ConferenceApplication.class.getPackage() + ".dayNumber";
    private static final String ARG_FILTER_TYPE = ".filterType";

    private ArrayList<Session> mSessions;
    private int mDayNumber;

    /**
     * Session whose join button was pressed last. It is set before a dialog is shown, read by the
     * dialog callbacks, and never cleared.
     */
    private Session mSessionToProcess;

    /**
     * Passed to the adapter's Filter each time updateUI runs.
     */
    private String mFilterType;

    private RecyclerView mSessionsRecyclerView;
    private LinearLayout mEmptyMessageLinearLayout;
    private SessionAdapter mSessionAdapter;

    private CustomDialog mJoinDialog;
    private CustomDialog mUnjoinDialog;

    private Event mEvent;
    private DatabaseReference mEventParticipantSessionsDatabaseReference;
    private ChildEventListener mEventParticipantSessionChildEventListener;

    public SessionListFragment() {
        // Required empty public constructor
    }

    /**
     * The system recreates fragments through the empty constructor, so the sessions, day and
     * filter travel in the arguments bundle rather than in constructor parameters.
     */
    public static SessionListFragment newInstance(ArrayList<Session> sessions, int dayNumber, String filterType){
        SessionListFragment fragment = new SessionListFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_SESSIONS, sessions);
        args.putInt(ARG_DAY_NUMBER, dayNumber);
        args.putString(ARG_FILTER_TYPE, filterType);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Assumes the fragment was built by newInstance; otherwise getArguments returns null and
        // this line throws.
        mSessions = args.getParcelableArrayList(ARG_SESSIONS);
        mDayNumber = args.getInt(ARG_DAY_NUMBER);
        mFilterType = args.getString(ARG_FILTER_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session, container, false);

        // New dialog instances are made with every view, and they are shown only on demand from
        // the adapter callbacks.
        mJoinDialog = CustomDialog.newInstance(getString(R.string.title_join_session),
                getString(R.string.message_join_session_dialog),
                getString(R.string.label_no_thanks),
                getString(R.string.label_join));
        mUnjoinDialog = CustomDialog.newInstance(getString(R.string.title_unjoin_session),
                getString(R.string.message_unjoin_session_dialog),
                getString(R.string.label_cancel),
                getString(R.string.label_unjoin));



        mEvent = ConferenceApplication.getInstance().getEvent();
        // Assumes a user is signed in and the application already holds the current event; either
        // one missing makes this throw.
        mEventParticipantSessionsDatabaseReference = DatabaseTablesHelper.getEventParticipantSessions(ConferenceApplication.getInstance()
                .getRootFirebaseDatabaseReference(), mEvent.getEventId(), FirebaseAuth.getInstance().getCurrentUser().getUid());

        mSessionsRecyclerView = view.findViewById(R.id.recycler_view_sessions);
        mSessionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mEmptyMessageLinearLayout = view.findViewById(R.id.linear_layout_empty_list_message);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
        setParticipantSessionsEventListener();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops database updates from reaching the adapter while the fragment is stopped; the
        // listener object is kept for the next onResume.
        if (mEventParticipantSessionsDatabaseReference != null && mEventParticipantSessionChildEventListener != null) {
            mEventParticipantSessionsDatabaseReference.removeEventListener(mEventParticipantSessionChildEventListener);
        }

        if (mJoinDialog != null) {
            // An open join dialog means the row was already marked joined locally, so it is
            // reverted as if cancelled. Because the unjoin dialog is not added, onNegativePressed
            // passes false.
            if (mJoinDialog.isAdded() && mJoinDialog.isVisible()) {
                onNegativePressed();
                // State may already be saved at this point, so a plain dismiss could throw.
                mJoinDialog.dismissAllowingStateLoss();
            }
        }

        if (mUnjoinDialog != null) {
            // An unjoin makes no local change, so dismissing is enough.
            if (mUnjoinDialog.isAdded() && mUnjoinDialog.isVisible()) {
                mUnjoinDialog.dismissAllowingStateLoss();
            }
        }
    }





    private void updateUI() {
        // The adapter is built once and kept across view recreations; its callbacks handle row
        // taps and join-button presses.
        if (mSessionAdapter == null) {
            mSessionAdapter = new SessionAdapter(getContext(), mSessions, mEvent.getEventTracks(), mFilterType,
                    new SessionAdapter.SessionAdapterCallbacks() {
                @Override
                public void onSessionClicked(Session session) {
                    // The details screen receives the whole day's list along with the chosen
                    // session.
                    SessionDetailsFragment sessionDetailsFragment = SessionDetailsFragment.newInstance(session, mSessions);
                    FragmentNavigationHelper.changeFragment(getActivity(), sessionDetailsFragment);
                }

                @Override
                public void onJoinButtonClicked(Session session) {
                    mSessionToProcess = session;

                    if (!session.isJoined()) {      // If false, meaning not joined

                        // Guards against adding the same dialog fragment twice on quick repeated
                        // taps. The local join set below takes effect before confirmation; a
                        // cancel or a failed write reverts it.
                        if (!mJoinDialog.isAdded()) {
                            mJoinDialog.show(getChildFragmentManager(), mJoinDialog.getTag());
                        }
                        // Update locally
                        session.setJoined(true);
                    }
                    else {                          // If true, meaning it's joined
                        // Leaving changes nothing locally; the row updates only when the database
                        // listener reports the key removed.
                        if (!mUnjoinDialog.isAdded()) {
                            mUnjoinDialog.show(getChildFragmentManager(), mUnjoinDialog.getTag());
                        }
                    }
                }
            });
            mSessionsRecyclerView.setAdapter(mSessionAdapter);
            filterSessionAdapter();
        }
        // If previously created
        else {
            // The RecyclerView may be new after the view is recreated, so the kept adapter is
            // attached again and the filter re-run.
            mSessionsRecyclerView.setAdapter(mSessionAdapter);      // Reassign
            filterSessionAdapter();
        }
    }

    private void filterSessionAdapter() {
        // Temporary visibility - gone
        mSessionsRecyclerView.setVisibility(View.GONE);

        // Filtering finishes asynchronously. The list stays hidden until the listener runs, and
        // the empty message is then chosen from the adapter's filtered count.
        mSessionAdapter.getFilter().filter(mFilterType, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // Show recycler view again
                mSessionsRecyclerView.setVisibility(View.VISIBLE);

                // Evaluate if there are items to display
                if (mSessionAdapter.getItemCount() == 0) {
                    mEmptyMessageLinearLayout.setVisibility(View.VISIBLE);
                }
                else {
                    mEmptyMessageLinearLayout.setVisibility(View.GONE);
                }
            }
        });
    }


    private void setParticipantSessionsEventListener() {
        // Created once and reused, so the same object can be removed and added again on later
        // resumes.
        if (mEventParticipantSessionChildEventListener == null) {
            mEventParticipantSessionChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // Firebase also fires this for every existing child when the listener is
                    // attached, so the initial joined marks come from here; each key is a session
                    // id.
                    mSessionAdapter.updateSessionAttendance(dataSnapshot.getKey(), true);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    // A removed key means the user no longer attends that session.
                    mSessionAdapter.updateSessionAttendance(dataSnapshot.getKey(), false);
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error in retrieving child update", databaseError.toException());
                }
            };
        }

        // Removing before adding keeps repeated resumes from registering the listener twice, which
        // would deliver every event twice.
        mEventParticipantSessionsDatabaseReference.removeEventListener(mEventParticipantSessionChildEventListener);
        mEventParticipantSessionsDatabaseReference.addChildEventListener(mEventParticipantSessionChildEventListener);
    }


    @Override
    public void onNegativePressed() {
        // Redraws the rows, then sets the stored session's attendance to whether the unjoin dialog
        // is currently added. For example, onStop with only the join dialog open passes false and
        // undoes the optimistic join.
        mSessionAdapter.notifyDataSetChanged();

        if (mSessionToProcess != null) {
            // A cancelled join undoes the local join (false); a cancelled unjoin keeps it (true).
            mSessionAdapter.updateSessionAttendance(mSessionToProcess.getSessionId(), mUnjoinDialog.isAdded());
        }
    }

    @Override
    public void onPositivePressed() {
        // Join dialog positive, join the session
        if (mJoinDialog.isAdded()) {
            // Relies on mSessionToProcess having been set by onJoinButtonClicked before the dialog
            // was shown.
            Log.d(TAG, "Joining session: " + mSessionToProcess.toString());
            joinSession();
        }
        // Unjoin dialog positive, unjoin the session
        else if (mUnjoinDialog.isAdded()) {
            Log.d(TAG, "Unjoining session: " + mSessionToProcess.toString());
            unjoinSession();
        }
    }


    private void joinSession() {
        // The path is event-session-participants/eventId/sessionId/uid, which is separate from the
        // participant-sessions reference the listener watches.
        DatabaseReference scheduleAttendanceDatabaseReference = FirebaseDatabase.getInstance().getReference()
                .child("event-session-participants")
                .child(mEvent.getEventId())
                .child(mSessionToProcess.getSessionId())
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        HashMap<String,Object> result = new HashMap<>();
        result.put("type", "reserved");
        // Captured as final so a late callback reverts the right session even if another button is
        // pressed in the meantime.
        final String sessionId = mSessionToProcess.getSessionId();

        scheduleAttendanceDatabaseReference.setValue(result, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // On success nothing changes locally, because the row was already marked joined
                // when the button was pressed.
                if (databaseError == null) {
                    Log.d(TAG, "Success: " + databaseReference.getKey());
                }
                else {
                    Log.e(TAG, "Failed to write to db", databaseError.toException());
                    // Display a Toast
                    try {
                        // The callback can arrive after the fragment is detached, and getString
                        // and getContext need it attached.
                        if (isAdded()) {
                            // Every write error is reported with the max-seats message, whatever
                            // its cause.
                            UiUtil.showToastMessage(getContext(), getString(R.string.error_message_max_seats_reached));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Revert UI to false
                    if (mSessionAdapter != null) {
                        // Reverts the optimistic join made in onJoinButtonClicked.
                        mSessionAdapter.notifyDataSetChanged();
                        mSessionAdapter.updateSessionAttendance(sessionId, false);
                    }
                }
            }
        });

        // Runs right after the write is queued, before completion; the key logged is the user's
        // uid.
        Log.d(TAG, "Database reference: " + scheduleAttendanceDatabaseReference.getKey());
    }

    private void unjoinSession() {
        DatabaseReference scheduleAttendanceDatabaseReference = FirebaseDatabase.getInstance().getReference()
                .child("event-session-participants")
                .child(mEvent.getEventId())
                .child(mSessionToProcess.getSessionId())
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        HashMap<String,Object> result = new HashMap<>();
        // Writing null for a child deletes it in Firebase, so this removes the user's reservation
        // under that session.
        result.put("type", null);

        scheduleAttendanceDatabaseReference.setValue(result, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // Neither branch touches the adapter; a failed unjoin leaves the row joined, as it
                // was before the press.
                if (databaseError == null) {
                    Log.d(TAG, "Success: " + databaseReference.getKey());
                }
                else {
                    Log.e(TAG, "Failed to write to db", databaseError.toException());
                }
            }
        });

        Log.d(TAG, "Database reference: " + scheduleAttendanceDatabaseReference.getKey());
    }
}
