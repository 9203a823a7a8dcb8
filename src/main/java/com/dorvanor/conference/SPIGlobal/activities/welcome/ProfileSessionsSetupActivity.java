/*
 * Shows the event's sessions that carry one chosen keyword and lets the signed-in user join or
 * leave them. onCreate reads the chosen keyword and the full keyword list from the intent. It then
 * starts a chain of one-shot database reads, each started from the previous one's success
 * callback: session-to-keyword ids, then sessions (with keyword ids turned into names), then the
 * speaker list, then each speaker's user details one at a time. When the adapter is first built, a
 * child listener on the user's participant-sessions node starts keeping row join state current
 * until onDestroy. Join and unjoin go through two dialogs, and whichever is currently added
 * decides what the shared dialog callbacks do to the session held in mSessionToProcess.
 */
package com.dorvanor.conference.SPIGlobal.activities.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.SessionKeywordAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.models.Speaker;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.views.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileSessionsSetupActivity extends AppCompatActivity implements CustomDialog.CustomDialogCallbacks {
    private static final String TAG = ProfileSessionsSetupActivity.class.getSimpleName();
    /**
     * The key is built from Package.toString(), which begins with "package ", so readers must use
     * this constant rather than retyping the key.
     */
    public static final String EXTRA_CHOSEN_KEYWORD = ConferenceApplication.class.getPackage() + ".chosenKeyword";
    public static final String EXTRA_KEYWORDS = ConferenceApplication.class.getPackage() + ".keywords";
    /**
     * onCreate calls toString and getName on the topic without a null check, so a null topic makes
     * the activity crash on start.
     */
    public static Intent newIntent(Context givenContext, Keyword topic, ArrayList<Keyword> keywords){
        Intent intent = new Intent(givenContext, ProfileSessionsSetupActivity.class);
        intent.putExtra(EXTRA_CHOSEN_KEYWORD, topic);
        intent.putExtra(EXTRA_KEYWORDS, keywords);
        return intent;
    }

    private Context mContext;
    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleText;
    private Button mSkipButton;
    private Button mNextButton;

    private Keyword mKeywordChosen;
    private ArrayList<Keyword> mKeywords;
    /**
     * Maps a session id to the ids of its keywords. getEventSessionKeywords fills it before
     * getEventSessionsList reads it, and that read order is what keeps the lookup from hitting
     * null.
     */
    private HashMap<String, ArrayList<String>> mSessionKeywords;
    private RecyclerView mSessionsRecyclerView;
    private Event mEvent;
    /**
     * Replaced by a new list each time the sessions read succeeds, so only the latest read's
     * Session objects get speakers and reach the adapter.
     */
    private ArrayList<Session> mSessions;
    private SessionKeywordAdapter mSessionKeywordAdapter;
    /**
     * Filled with base entries from the event's speaker list, then completed in place, one index
     * at a time, with each speaker's User object.
     */
    private ArrayList<Speaker> mSpeakerList;
    private CustomDialog mJoinDialog;
    private CustomDialog mUnjoinDialog;
    private ValueEventListener mGetAllSpeakerEventListener;
    private ChildEventListener mParticipantSessionsListener;
    /**
     * Set when a row's join button is clicked. The dialog callbacks and the join and unjoin writes
     * all read it, so it must be set before either dialog is shown.
     */
    private Session mSessionToProcess;

    private DatabaseReference mEventSessionsDatabaseReference;
    private DatabaseReference mDatabase;
    private DatabaseReference mEventParticipantSessionsDatabaseReference;
    private DatabaseReference mSpeakerListDatabaseReference;
    /**
     * Holds the event speaker-list reference first, then is reassigned to each speaker's
     * user-details reference in turn.
     */
    private DatabaseReference mEventSessionSpeakersQuery;

    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSessionsSwipeRefreshLayout;
    private TextView mEmptyStateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_sessions_setup);

        Bundle bundle = getIntent().getExtras();
        // Reads the extras without a null check, so starting this activity without newIntent fails
        // here or at the toString call below.
        mKeywordChosen = bundle.getParcelable(EXTRA_CHOSEN_KEYWORD);
        mKeywords = bundle.getParcelableArrayList(EXTRA_KEYWORDS);
        Log.d(TAG, "Chosen keyword: " + mKeywordChosen.toString());

        mContext = this;
        mSessions = new ArrayList<>();
        // The event comes from the application singleton, and its id is used in the references
        // built below, so it must be loaded before this screen opens.
        mEvent = ConferenceApplication.getInstance().getEvent();

        mJoinDialog = CustomDialog.newInstance(getString(R.string.title_join_session),
                getString(R.string.message_join_session_dialog), getString(R.string.label_no_thanks), getString(R.string.label_join));
        mUnjoinDialog = CustomDialog.newInstance(getString(R.string.title_unjoin_session),
                getString(R.string.message_unjoin_session_dialog), getString(R.string.label_cancel), getString(R.string.label_unjoin));

        mDatabase = FirebaseDatabase.getInstance().getReference();
        mEventSessionsDatabaseReference = FirebaseDatabase.getInstance().getReference().child("event-sessions");
        // The path ends with the current user's uid, so a signed-out user causes a
        // NullPointerException here.
        mEventParticipantSessionsDatabaseReference = FirebaseDatabase.getInstance().getReference().child("event-participant-sessions").child(mEvent.getEventId()).child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity)mContext, true);
        mToolbarNormalTitleText = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarNormalTitleText.setText(mKeywordChosen.getName());
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                AnimationUtil.slideToRightTransition((AppCompatActivity) mContext);
            }
        });

        mSkipButton = (Button) findViewById(R.id.button_skip);
        // The welcome-flow layout is reused here: skip is hidden and the next button is relabelled
        // as done.
        mSkipButton.setVisibility(View.GONE);

        mNextButton = (Button) findViewById(R.id.button_next);
        mNextButton.setText(R.string.label_done);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the flag to skip the welcome page on later launches, then opens the
                // dashboard. This activity is not finished here.
                ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);
                Intent intent = DashboardActivity.newIntent(mContext);
                startActivity(intent);
            }
        });

        mSessionsRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_sessions);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mEmptyStateText = (TextView) findViewById(R.id.textview_empty_state_text);

        // Starts the read chain. Each later step is started only from the previous step's success
        // callback.
        getEventSessionKeywords();
    }

    @Override
    public void onStop() {
        super.onStop();
        // dismissAllowingStateLoss is used because onStop may run after state has been saved, when
        // a plain dismiss would throw IllegalStateException.
        if (mUnjoinDialog != null && mUnjoinDialog.isAdded() && mUnjoinDialog.isVisible())
            mUnjoinDialog.dismissAllowingStateLoss();
        if (mJoinDialog != null && mJoinDialog.isAdded() && mJoinDialog.isVisible())
            mJoinDialog.dismissAllowingStateLoss();
    }

    private void getEventSessionKeywords() {
        mProgressBar.setVisibility(View.VISIBLE);
        Query eventSessionKeywordsQuery = DatabaseTablesHelper.getEventSessionKeywordsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mEvent.getEventId());
        // keepSynced keeps this query's data cached locally, so later single-value reads can be
        // served from the cache.
        eventSessionKeywordsQuery.keepSynced(true);
        eventSessionKeywordsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Retrieved session keywords snapshot: " + dataSnapshot.toString());
                mSessionKeywords = new HashMap<>();
                // Each child is keyed by session id and holds children keyed by keyword id. Only
                // the keys are kept and the Boolean values are just logged, so
                // {s1:{k1:true,k2:false}} becomes s1 -> [k1, k2].
                for (DataSnapshot scheduleSnapshot : dataSnapshot.getChildren()) {
                    Log.d(TAG, "Session snapshot: " + scheduleSnapshot.toString());
                    ArrayList<String> keywords = new ArrayList<>();
                    for (DataSnapshot sessionKeywordSnapshot : scheduleSnapshot.getChildren()) {
                        Log.d(TAG, "Key: " + sessionKeywordSnapshot.getKey() + " Value: " + sessionKeywordSnapshot.getValue(Boolean.class));
                        keywords.add(sessionKeywordSnapshot.getKey());
                    }
                    mSessionKeywords.put(scheduleSnapshot.getKey(), keywords);
                }
                Log.d(TAG, "Session keywords retrieved: " + mSessionKeywords.toString());
                Log.d(TAG, "Keywords master list: " + mKeywords);
                // Continues the chain only on success. On cancellation the progress bar is hidden
                // and nothing else loads.
                getEventSessionsList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mProgressBar.setVisibility(View.GONE);
                Log.e(TAG, "Error in retrieving session keywords", databaseError.toException());
            }
        });
    }

    /**
     * The first call builds the adapter and attaches the participant listener. Later calls, such
     * as the second one in the speaker success path, only set the same adapter again.
     */
    private void updateUI() {
        //Create a new list that is sorted by dayNumber times
        if (mSessionKeywordAdapter == null) {
            mSessionsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            // This runs on mSessions before filtering, so the filtered list keeps whatever order
            // that call leaves mSessions in.
            Session.arrangeSessionsByDayAndTime(mSessions, ConferenceApplication.getInstance().getEvent());

            ArrayList<Session> filteredSessions = new ArrayList<>();
            // Sessions with no day number are left out of the display but stay in mSessions, so
            // they still get speakers assigned below.
            for(Session session : mSessions) {
                if(session.getDayNumber() != null)
                    filteredSessions.add(session);
            }

            // Filtering is by the chosen keyword's name, which matches the names written into each
            // session's keyword list in getEventSessionsList.
            mSessionKeywordAdapter = new SessionKeywordAdapter(mContext, filteredSessions, mKeywordChosen.getName(), new SessionKeywordAdapter.SessionAdapterCallbacks() {
                @Override
                public void onSessionClicked(Session session) {
                }

                @Override
                public void onJoinButtonClicked(Session session) {
                    // Stored before either dialog shows, because the dialog callbacks and
                    // completion listeners read this field and not the row.
                    mSessionToProcess = session;
                    // A row not yet joined opens the join dialog and is marked joined before the
                    // user confirms. A "no thanks" answer puts the row back to not joined through
                    // onNegativePressed.
                    if(!session.isJoined()) {
                        // The isAdded check keeps a second tap from showing a dialog that is
                        // already attached.
                        if(!mJoinDialog.isAdded())
                            mJoinDialog.show(getSupportFragmentManager(), mJoinDialog.getTag());
                        session.setJoined(true);
                    } else {
                        if(!mUnjoinDialog.isAdded())
                            mUnjoinDialog.show(getSupportFragmentManager(), mUnjoinDialog.getTag());
                    }
                }

                @Override
                public void onFilterLoadingComplete(int totalNumber) {
                    Log.d(TAG, "Filter complete count: " + totalNumber);
                    // The list is shown either way. The empty-state text appears only when the
                    // filter matched zero sessions.
                    mSessionsRecyclerView.setVisibility(View.VISIBLE);
                    if(totalNumber == 0)
                        mEmptyStateText.setVisibility(View.VISIBLE);
                    else
                        mEmptyStateText.setVisibility(View.GONE);
                }
            });
            mSessionsRecyclerView.setAdapter(mSessionKeywordAdapter);

            // Attached only once, at adapter creation, because its callbacks update rows through
            // the adapter.
            getParticipantSessionsList();
        } else {
            mSessionsRecyclerView.setAdapter(mSessionKeywordAdapter);
        }
    }

    private void getEventSessionsList() {
        Log.d(TAG, "Event received: " + mEvent.toString());
        Query scheduleListQuery = mEventSessionsDatabaseReference.child(mEvent.getEventId());
        scheduleListQuery.keepSynced(true);
        scheduleListQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A fresh list, so sessions from an earlier read are not kept.
                mSessions = new ArrayList<Session>();
                for (DataSnapshot scheduleSnapshot : dataSnapshot.getChildren()) {
                    Session session = scheduleSnapshot.getValue(Session.class);
                    session.setSessionId(scheduleSnapshot.getKey());
                    // Each session starts with an empty keyword list, so names are never added
                    // twice.
                    session.setKeywords(new ArrayList<String>());
                    Log.d(TAG, "Session id: " + session.getSessionId());
                    Log.d(TAG, "Session keywords: " + mSessionKeywords.toString());
                    ArrayList<String> scheduleSessionKeywords = mSessionKeywords.get(session.getSessionId());
                    if (scheduleSessionKeywords != null) {
                        Log.d(TAG, "Session keywords found: " + scheduleSessionKeywords.toString());
                        // Each keyword id is turned into a name by a linear search of mKeywords,
                        // and ids missing from that list are skipped. For [k1, k9] with only k1
                        // named "A" in mKeywords, the session's keywords become ["A"].
                        for (String keywordKey : mSessionKeywords.get(session.getSessionId())) {
                            for (Keyword keyword : mKeywords) {
                                if (keyword.getKeywordId().equals(keywordKey)) {
                                    session.getKeywords().add(keyword.getName());
                                    break;
                                }
                            }
                        }
                    }

                    mSessions.add(session);
                }
                // Speakers are loaded next. The UI is built only after speaker loading ends.
                retrieveSessionSpeakers();
                Log.d(TAG, "Retrieved sessions: " + mSessions.toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Error in reading schedule list", databaseError.toException());
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void retrieveSessionSpeakers() {
        Log.d(TAG, "In retrieve session speakers");
        mEventSessionSpeakersQuery = DatabaseTablesHelper.getEventSpeakersListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mEvent.getEventId());
        mSpeakerList = new ArrayList<>();
        mGetAllSpeakerEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot!=null) {
                    Log.d(TAG,"Speaker datasnapshot is not null");
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        mSpeakerList.add(new Speaker(data));
                    }
                    Log.d(TAG,"Base speaker list retrieved: "+mSpeakerList.toString());
                    // An empty speaker list goes straight to building the UI. Otherwise details
                    // are fetched in order starting at index 0.
                    if(mSpeakerList.size()>0) {
                        callSpeakerDetailsListener(0);
                    } else {
                        setCompleteSessions();
                    }
                } else {
                    Log.d(TAG,"Datasnapshot is null");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Speaker Listener","DB Error Details: "+databaseError.getDetails());
                Log.e("Speaker Listener","DB Error Message: "+databaseError.getMessage());
                // A failed speaker-list read hides progress and stops here, so no list is built.
                mProgressBar.setVisibility(View.GONE);
            }
        };
        mEventSessionSpeakersQuery.keepSynced(true);
        mEventSessionSpeakersQuery.addListenerForSingleValueEvent(mGetAllSpeakerEventListener);
    }

    /**
     * Fetches details for speakers one at a time. Each step removes the previous listener, reads
     * the user at index count, stores it and recurses with count+1. With 3 speakers, steps run for
     * 0, 1 and 2, and at 2 the test 3<3 fails and the finishing branch runs.
     */
    private void callSpeakerDetailsListener(final int count) {
        if(mEventSessionSpeakersQuery != null && mGetAllSpeakerEventListener != null) {
            mEventSessionSpeakersQuery.removeEventListener(mGetAllSpeakerEventListener);
            mEventSessionSpeakersQuery = null;
        }

        try{
            // If count is past the end, get throws, and the catch below only prints the trace, so
            // no further step runs.
            mEventSessionSpeakersQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),mSpeakerList.get(count).getSpeakerKey());
            mGetAllSpeakerEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot!=null) {
                        mSpeakerList.get(count).setSpeakerUserObject(dataSnapshot.getValue(User.class));
                        // The next read is started only after this one's callback, so at most one
                        // detail listener is active at a time.
                        if((count+1)<mSpeakerList.size())
                            callSpeakerDetailsListener(count + 1);
                        else {
                            Log.d(TAG,"Success: COMPLETE Speaker details: "+mSpeakerList.toString());

                            //Add speakers to the sessions

                            updateUI();

                            // A speaker is attached to every session whose id has an entry in that
                            // speaker's session-id map. A speaker with {s1, s3} is attached to s1
                            // and s3, and speakers with no map are skipped.
                            for(Session session:mSessions) {
                                ArrayList<Speaker> sessionSpeakers = new ArrayList<Speaker>();
                                for(Speaker speaker:mSpeakerList){
                                    if(speaker.getSessionIdList()!=null) {
                                        if (speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                            sessionSpeakers.add(speaker);
                                        }
                                    }
                                }
                                session.setSpeakers(sessionSpeakers);
                            }

                            // Calls updateUI again, which now only sets the same adapter, and then
                            // hides the progress bar.
                            setCompleteSessions();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Speaker Detail","DB Error Details: "+databaseError.getDetails());
                    Log.e("Speaker Detail","DB Error Message: "+databaseError.getMessage());

                    // A failed detail read skips that speaker and goes on. At the last index it
                    // builds the list and hides progress without running the speaker-to-session
                    // matching.
                    if((count+1)<mSpeakerList.size())
                        callSpeakerDetailsListener(count + 1);
                    else {
                        updateUI();
                        Log.d(TAG,"Cancelled: COMPLETE Speaker details: "+mSpeakerList.toString());

                        mProgressBar.setVisibility(View.GONE);
                    }

                }
            };
            mEventSessionSpeakersQuery.keepSynced(true);
            mEventSessionSpeakersQuery.addListenerForSingleValueEvent(mGetAllSpeakerEventListener);
        }
        catch(IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    /**
     * Final step of the chain: shows the list and hides the progress bar.
     */
    private void setCompleteSessions(){
        updateUI();

        Log.d(TAG,"COMPLETE Session data: "+mSessions.toString());
        Log.d(TAG,"COMPLETE Session size: "+mSessions.size());
        mProgressBar.setVisibility(View.GONE);

    }

    private void getParticipantSessionsList() {
        // Child keys under the user's node are session ids. Firebase fires onChildAdded once for
        // each child already present when the listener attaches, so rows the user had already
        // joined are marked at load.
        mParticipantSessionsListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                Log.d(TAG, "Participant session joined: " + snapshot.getKey());
                mSessionKeywordAdapter.updateSessionAttendance(snapshot.getKey(), true);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                Log.d(TAG, "Participant session unjoined: " + snapshot.getKey());
                mSessionKeywordAdapter.updateSessionAttendance(snapshot.getKey(), false);
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Error in retrieving child update", databaseError.toException());
            }
        };
        // This listener stays attached across onStop. It is removed only in onDestroy.
        mEventParticipantSessionsDatabaseReference.addChildEventListener(mParticipantSessionsListener);
    }

    @Override
    protected void onDestroy() {
        // Removed here so the database stops calling back into an adapter whose activity is gone.
        if (mParticipantSessionsListener != null)
            mEventParticipantSessionsDatabaseReference.removeEventListener(mParticipantSessionsListener);
        super.onDestroy();
    }

    @Override
    public void onNegativePressed() {
        // A cancelled join returns the row to not joined; a cancelled unjoin keeps it joined.
        mSessionKeywordAdapter.notifyDataSetChanged();
        // The null check covers a dialog answer arriving before any row was clicked.
        if(mSessionToProcess != null)
            mSessionKeywordAdapter.updateSessionAttendance(mSessionToProcess.getSessionId(), mUnjoinDialog.isAdded());
    }

    @Override
    public void onPositivePressed() {
        // Both dialogs share these callbacks, so the dialog still added at this point decides
        // whether to join or unjoin.
        if(mJoinDialog.isAdded()) {
            Log.d(TAG, "Joining session: " + mSessionToProcess.toString());
            joinSession();
        }
        else if(mUnjoinDialog.isAdded()) {
            Log.d(TAG, "Unjoining session: " + mSessionToProcess.toString());
            unjoinSession();
        }
    }

    /**
     * Writes {type: "reserved"} under event-session-participants, then event id, session id and
     * user uid. updateChildren merges, so other fields already at that node are kept.
     */
    private void joinSession() {
        DatabaseReference scheduleAttendanceDatabase = FirebaseDatabase.getInstance().getReference().child("event-session-participants")
                .child(mEvent.getEventId()).child(mSessionToProcess.getSessionId())
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        HashMap<String, Object> result = new HashMap<>();
        result.put("type", "reserved");
        scheduleAttendanceDatabase.updateChildren(result, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.d(TAG, "Success: " + databaseReference.getKey());
                } else {
                    // Any write failure is reported with the max-seats message, and the row is set
                    // back to not joined.
                    Log.e(TAG, "Failed to write to db", databaseError.toException());
                    // A failure to show the toast is only printed, so the row reset below still
                    // runs.
                    try {
                        UiUtil.showToastMessage(mContext, getString(R.string.error_message_max_seats_reached));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    if(mSessionKeywordAdapter != null) {
                        mSessionKeywordAdapter.notifyDataSetChanged();
                        mSessionKeywordAdapter.updateSessionAttendance(mSessionToProcess.getSessionId(), false);
                    }
                }
            }
        });
        // Runs as soon as the write is queued, before the completion listener reports its result.
        Log.d(TAG, "Database reference: " + scheduleAttendanceDatabase.getKey());
    }

    /**
     * Removes the user's entry at the same path that joinSession writes to.
     */
    private void unjoinSession() {
        DatabaseReference scheduleAttendanceDatabase = FirebaseDatabase.getInstance().getReference().child("event-session-participants")
                .child(mEvent.getEventId()).child(mSessionToProcess.getSessionId())
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        HashMap<String, Object> result = new HashMap<>();
        // Firebase treats a null child as a deletion, so writing this map with setValue leaves the
        // participant node with no data and removes it.
        result.put("type", null);
        scheduleAttendanceDatabase.setValue(result, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // The result is only logged, and the row is not changed here on failure.
                if(databaseError == null) {
                    Log.d(TAG, "Success: " + databaseReference.getKey());
                } else {
                    Log.e(TAG, "Failed to write to db", databaseError.toException());
                }
            }
        });
        Log.d(TAG, "Database reference: " + scheduleAttendanceDatabase.getKey());
    }
}
