/*
 * Shows one conference session: its title, track tag, rating summary, a join button, an
 * add-to-calendar button and a tabbed pager of inner detail fragments. The session and the list
 * used for conflict checks come from the fragment arguments, and the event comes from the
 * application instance. Each onStart rebuilds the pager and bumps the session's Android view
 * counter in Firebase by a transaction. Each onResume attaches a child listener on the user's
 * participant sessions that keeps the join button and the session's joined flag in step. Joining
 * and unjoining go through two confirmation dialogs whose positive callback writes or clears the
 * participant record.
 */
package com.dorvanor.conference.SPIGlobal.fragments.session;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.pageadapters.SessionDetailsPageAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.models.Track;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;
import com.dorvanor.conference.SPIGlobal.views.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Both dialogs report to this same pair of callbacks, so onPositivePressed has to work out which
 * dialog was confirmed from which one is currently added.
 */
public class SessionDetailsFragment extends ThemedFragment implements CustomDialog.CustomDialogCallbacks {
    private static final String TAG = SessionDetailsFragment.class.getSimpleName();
    private static final String STATE_CURRENT_TAB_POSITION = "currentTabSelected";
    /**
     * Set only in the branch where the join button is hidden, where it copies session.isRatable();
     * in every other case it stays false.
     */
    public boolean isUserParticipating = false;
    private static final String ARG_SESSION = "session";
    private static final String ARG_SESSION_LIST = "sessionList";
    private Event event;
    private Session session;
    private ArrayList<Session> sessionList;
    private FragmentActivity fragmentActivity;
    private TextView sessionName, sessionTagName;
    private LinearLayout sessionRatingLinearLayout;
    private RatingBar sessionRatingBar;
    private TextView sessionRatingCount;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ImageButton joinSessionImageButton;
    private CustomDialog joinDialog;
    private CustomDialog unjoinDialog;
    private ProgressBar progressBar;
    /**
     * A value of -1 means there is no tab to restore. The value is written in onPause, saved in
     * onSaveInstanceState, read back in onActivityCreated and applied in onResume.
     */
    private int currentTabSelected = -1;
    /**
     * Created once, on the first onResume, and then reused. onStop detaches it and the next
     * onResume attaches it again.
     */
    private ChildEventListener eventParticipantSessionChildEventListener;
    private DatabaseReference eventParticipantSessionsDatabaseReference;
    private Button addToCalendarButton;
    private SessionDetailsPageAdapter sessionDetailsPageAdapter;

    public SessionDetailsFragment() {
        // Empty constructor
    }

    /**
     * Create a new instance of SessionDetailsFragment
     *
     * @param session - the session that this fragment should represent
     */
    public static SessionDetailsFragment newInstance(Session session, ArrayList<Session> sessionList) {
        // The session and the list travel as Parcelables in the arguments bundle, so a fragment
        // recreated by the system gets them back in onCreate.
        SessionDetailsFragment sessionDetailsFragment = new SessionDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);
        args.putParcelableArrayList(ARG_SESSION_LIST, sessionList);
        sessionDetailsFragment.setArguments(args);

        return sessionDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "In onCreate");
        super.onCreate(savedInstanceState);
        // newInstance always sets arguments, so session and sessionList are filled here before
        // onCreateView reads them.
        if (getArguments() != null) {
            session = getArguments().getParcelable(ARG_SESSION);
            Log.d(TAG, "Session: " + session.toString());
            sessionList = getArguments().getParcelableArrayList(ARG_SESSION_LIST);
            Log.d(TAG, "Session list size: " + sessionList.size());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "In onActivityCreated");
        // The bundle is non-null only when the fragment is being recreated. If the key is missing,
        // the default of -1 leaves the tab unrestored.
        if (savedInstanceState != null) {
            // Get the current tab selected from the previous bundle if present
            currentTabSelected = savedInstanceState.getInt(STATE_CURRENT_TAB_POSITION, -1);
            Log.d(TAG, "Current tab selected: " + currentTabSelected);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_details, container, false);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "", false);

        // The event must already be loaded in the application, because its tracks and id are used
        // below and again in the Firebase paths.
        event = ConferenceApplication.getInstance().getEvent();

        fragmentActivity = getActivity();

        // Both dialogs are rebuilt on every view creation. Which one is added at confirm time
        // decides between joinSession and unjoinSession.
        joinDialog = CustomDialog.newInstance(getString(R.string.title_join_session),
                getString(R.string.message_join_session_dialog),
                getString(R.string.label_no_thanks),
                getString(R.string.label_join));

        unjoinDialog = CustomDialog.newInstance(getString(R.string.title_unjoin_session),
                getString(R.string.message_unjoin_session_dialog),
                getString(R.string.label_cancel),
                getString(R.string.label_unjoin));

        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tabs);

        addToCalendarButton = view.findViewById(R.id.button_add_to_calendar);

        sessionName = view.findViewById(R.id.text_session_name);
        sessionName.setText(session.getTitle());
        sessionTagName = view.findViewById(R.id.text_session_tag);

        // ACTION_INSERT on the Events URI opens the calendar app's insert screen prefilled with
        // these extras. CalendarContract reads the begin and end extras as milliseconds since the
        // epoch.
        addToCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, session.getStartTimestamp())
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, session.getEndTimestamp())
                        .putExtra(CalendarContract.Events.TITLE, session.getTitle())
                        .putExtra(CalendarContract.Events.DESCRIPTION, session.getDescription())
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, session.getVenue());

                fragmentActivity.startActivity(intent);
            }
        });

        // The tag is hidden when the event has no tracks. Otherwise the loop looks for the track
        // whose id matches the session's track id. Example: with tracks A and B and a session on
        // B, A is skipped, B's name and colour are applied, and the loop breaks. If no track
        // matches, the tag keeps its layout defaults.
        if (event.getEventTracks() == null || event.getEventTracks().isEmpty()) {
            sessionTagName.setVisibility(View.GONE);
        } else {
            for (Track track : event.getEventTracks()) {
                if (session.getEventTrackId() == null) {
                    sessionTagName.setVisibility(View.GONE);
                } else if (session.getEventTrackId().equals(track.getTrackId())) {
                    if (track.getName() != null && !track.getName().isEmpty()) {
                        sessionTagName.setText(track.getName());
                        // The colour code must be a string Color.parseColor accepts, such as a
                        // "#RRGGBB" value.
                        sessionTagName.setBackgroundColor(Color.parseColor(track.getColorCode()));
                    } else {
                        sessionTagName.setVisibility(View.GONE);
                    }

                    break;
                }
            }
        }

        sessionRatingLinearLayout = view.findViewById(R.id.linear_layout_session_rating);
        sessionRatingBar = view.findViewById(R.id.rating_bar_session);
        sessionRatingCount = view.findViewById(R.id.text_session_rating_count);
        // The rating bar and the review count appear only for ratable sessions. For any other
        // session the whole rating row is removed from the layout.
        if (session.isRatable()) {
            sessionRatingBar.setRating((float) session.getAverageRating());
            sessionRatingCount.setText(String.format(Locale.getDefault(), getString(R.string.format_total_reviews), session.getTotalReviews()));
        } else {
            sessionRatingLinearLayout.setVisibility(View.GONE);
        }


        joinSessionImageButton = view.findViewById(R.id.image_button_join_session);
        progressBar = view.findViewById(R.id.progress_bar);

        // The join button is offered only for sessions that are not open to all and only when the
        // My Agenda preference is on. Otherwise the button is hidden.
        if (!session.isOpenToAll() && ConstantsHelper.getPrefsMyAgendaEnabled(fragmentActivity)) {
            // The first look comes from the joined flag in the arguments. The child listener
            // corrects it to joined once it sees the session among the user's sessions.
            updateJoinButtonUi(session.isJoined());

            joinSessionImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The checks run in order: time conflict, then joining deadline, then choice
                    // of dialog. Example: a session that both conflicts and is past its deadline
                    // shows only the conflict toast.
                    if (!Session.isSessionConflict(session, sessionList)) {
                        if (!Session.isSessionJoiningPeriodExpired(session)) {

                            if (session.isJoined()) {
                                // The isAdded guard keeps a quick second tap from showing a dialog
                                // that is already attached. Exceptions from show are printed and
                                // swallowed.
                                if (!unjoinDialog.isAdded()) {
                                    try {
                                        unjoinDialog.show(getChildFragmentManager(), unjoinDialog.getTag());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                if (!joinDialog.isAdded()) {
                                    try {
                                        joinDialog.show(getChildFragmentManager(), joinDialog.getTag());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The spinner is shown as the dialog opens. It is hidden by
                            // onNegativePressed, by onStop closing the dialog, by a failed join or
                            // unjoin write, or by the child listener when the joined state
                            // changes.
                            progressBar.setVisibility(View.VISIBLE);
                        } else {
                            try {
                                UiUtil.showToastMessage(getContext(), getActivity().getString(R.string.error_message_session_joining_expired));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            UiUtil.showToastMessage(getContext(), getActivity().getString(R.string.error_message_session_time_conflict));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } else {
            joinSessionImageButton.setVisibility(View.GONE);
            isUserParticipating = session.isRatable();
        }

        return view;
    }

    /**
     * The selected state and the image both follow the joined flag: joined shows the unjoin
     * drawable, and not joined shows the join drawable. If the drawable lookup fails, the error is
     * printed and the previous image stays.
     */
    private void updateJoinButtonUi(boolean joinSessionState) {
        joinSessionImageButton.setSelected(joinSessionState);

        if (joinSessionState) {
            try {
                joinSessionImageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_unjoin_yellow));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                joinSessionImageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_join_purple));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "In onSaveInstanceState");
        // Saves the position last recorded by onPause, not one read from the tab layout at this
        // moment.
        outState.putInt(STATE_CURRENT_TAB_POSITION, currentTabSelected);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "In onResume");
        // Set the event listener for participant sessions
        setParticipantSessionsEventListener();

        Log.d(TAG, "Recent location: " + currentTabSelected);
        // setCurrentItem is called with animation off so the restored tab appears at once. It
        // relies on onStart having already given the pager its adapter.
        if (currentTabSelected != -1) {
            viewPager.setCurrentItem(currentTabSelected, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Setup the view pager
        setupViewPager(viewPager);

        // Write to views node
        runTransaction();
    }

    /**
     * Increments event-sessions/<eventId>/<sessionId>/views/android. Firebase may call
     * doTransaction more than once, each time with its current value, until the write commits. An
     * absent value counts as 0, so the first view stores 1, and a stored 41 becomes 42. The result
     * is ignored, and exceptions raised while building the path are printed.
     */
    private void runTransaction() {
        try {
            FirebaseDatabase.getInstance()
                    .getReference()
                    .child("event-sessions")
                    .child(ConstantsHelper.getPrefsEventId(fragmentActivity))
                    .child(session.getSessionId())
                    .child("views")
                    .child("android")
                    .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            if (mutableData == null) {
                                return Transaction.success(mutableData);
                            }

                            Long p = 0L;
                            if (mutableData.getValue() != null) {
                                // Firebase returns whole numbers as Long, so this cast matches a
                                // counter written by this method.
                                p = (Long) mutableData.getValue();
                            }

                            mutableData.setValue(p + 1);

                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                            // Do nothing
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Store the tab location before the user moves to other activities
        currentTabSelected = tabLayout.getSelectedTabPosition();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The listener is detached here and attached again in onResume, so no updates reach this
        // fragment while it is stopped.
        if (eventParticipantSessionsDatabaseReference != null &&
                eventParticipantSessionChildEventListener != null) {
            eventParticipantSessionsDatabaseReference.removeEventListener(
                    eventParticipantSessionChildEventListener);
        }

        // A dialog still showing at stop is dismissed allowing state loss, because the state may
        // already be saved. The spinner is hidden here since neither dialog callback will run.
        if(joinDialog != null){
            if (joinDialog.isAdded() && joinDialog.isVisible()){
                joinDialog.dismissAllowingStateLoss();
                progressBar.setVisibility(View.GONE);
            }
        }

        if(unjoinDialog != null){
            if (unjoinDialog.isAdded() && unjoinDialog.isVisible()){
                unjoinDialog.dismissAllowingStateLoss();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the pages in a fixed order: Details at 0, Live Q&A at 1, and My Review at 2, which
     * exists only for ratable sessions. The tab layout takes its tabs and titles from the adapter.
     */
    private void setupViewPager(final ViewPager viewPager) {
        sessionDetailsPageAdapter = new SessionDetailsPageAdapter(getChildFragmentManager());
        sessionDetailsPageAdapter.addFragment(SessionInnerDetailsFragment.newInstance(session), "Details");
        sessionDetailsPageAdapter.addFragment(SessionLiveQaFragment.newInstance(session), "Live Q&A");

        if (session.isRatable()) {
            sessionDetailsPageAdapter.addFragment(ScheduleMyReviewFragment.newInstance(session), "My Review");
        }

        sessionDetailsPageAdapter.notifyDataSetChanged();
        viewPager.setAdapter(sessionDetailsPageAdapter);

        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // For a session that is not ratable, any page past index 1 sends the pager back to
                // Details with animation and shows a toast.
                if (!session.isRatable() && position > 1) {
                    viewPager.setCurrentItem(0, true);
                    try {
                        UiUtil.showToastMessage(getContext(), "This session is not ratable");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }

        });
    }

    @Override
    public void onNegativePressed() {
        // Cancelling either dialog hides the spinner that was shown when the dialog opened.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPositivePressed() {
        // The join dialog is checked first. If neither dialog is added, nothing is written and the
        // spinner stays until the listener, a negative press or onStop hides it.
        if (joinDialog.isAdded()) {
            Log.d(TAG, "Joining session: " + session.toString());
            joinSession();
        } else if (unjoinDialog.isAdded()) {
            Log.d(TAG, "Unjoining session: " + session.toString());
            unjoinSession();
        }
    }

    /**
     * Writes {type: "reserved"} to the participant node for this event, session and user. On
     * success the spinner is left for the child listener to hide once the user's participant
     * sessions change. Every write error, whatever its cause, shows the max-seats message and
     * hides the spinner.
     */
    private void joinSession() {

        DatabaseReference scheduleAttendanceDatabase = DatabaseTablesHelper.getEventSessionParticipantsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                event.getEventId(), session.getSessionId(), ConferenceApplication.getInstance()
                        .getFirebaseUser()
                        .getUid());

        HashMap<String, Object> updateOptions = new HashMap<>();
        updateOptions.put("type", "reserved");

        scheduleAttendanceDatabase.setValue(updateOptions, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                /*
                    The onComplete() listener is called irrespective of whether the data
                    was successfully stored to the database or not.

                    On successful database write a null databaseError value is passed.
                 */
                if (databaseError == null) {
                    Log.d(TAG, "Success: " + databaseReference.getKey());
                } else {
                    Log.e(TAG, "Failed to write to db", databaseError.toException());
                    try {
                        UiUtil.showToastMessage(getContext(), getString(R.string.error_message_max_seats_reached));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // setValue runs asynchronously, so this log runs before the completion listener.
        Log.d(TAG, "Database reference: " + scheduleAttendanceDatabase.getKey());
    }

    /**
     * Writes a map whose only entry is null. Firebase stores null as a deletion, so the
     * participant node for this event, session and user ends up empty and is removed. As with
     * joining, success leaves the spinner to the child listener.
     */
    private void unjoinSession() {

        DatabaseReference scheduleAttendanceDatabase = DatabaseTablesHelper.getEventSessionParticipantsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                event.getEventId(), session.getSessionId(), ConferenceApplication.getInstance()
                        .getFirebaseUser()
                        .getUid());

        HashMap<String, Object> updateOptions = new HashMap<>();
        updateOptions.put("type", null);

        scheduleAttendanceDatabase.setValue(updateOptions, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.d(TAG, "Success: " + databaseReference.getKey());
                } else {
                    Log.e(TAG, "Failed to write to db", databaseError.toException());
                    try {
                        // Unlike the join path, the toast shows Firebase's own error message.
                        UiUtil.showToastMessage(getContext(), databaseError.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        Log.d(TAG, "Database reference: " + scheduleAttendanceDatabase.getKey());
    }

    /**
     * Watches the current user's participant sessions under this event and reacts only to the
     * child whose key equals this session's id. Firebase calls onChildAdded for each existing
     * child when the listener is attached, so attaching also marks an already-joined session as
     * joined. It needs a signed-in Firebase user.
     */
    private void setParticipantSessionsEventListener() {
        if (eventParticipantSessionChildEventListener == null) {
            eventParticipantSessionsDatabaseReference = DatabaseTablesHelper.getEventParticipantSessions(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    event.getEventId(), FirebaseAuth.getInstance().getCurrentUser().getUid());

            eventParticipantSessionChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot.getKey().equals(session.getSessionId())) {
                        Log.d(TAG, "Participant session joined: " + dataSnapshot.getKey());
                        // The button image and the session's flag are updated together, so the
                        // next tap opens the unjoin dialog.
                        updateJoinButtonUi(true);
                        session.setJoined(true);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    // Do Nothing
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    // A removal of this session's key resets the button and the flag, so the next
                    // tap offers the join dialog again.
                    if (dataSnapshot.getKey().equals(session.getSessionId())) {
                        Log.d(TAG, "Participant session unjoined: " + dataSnapshot.getKey());
                        updateJoinButtonUi(false);
                        session.setJoined(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Errors here are only logged, and the button keeps its last state.
                    Log.e(TAG, "Error in retrieving child update", databaseError.toException());
                }
            };
        }

        // This runs on every onResume, also after a pause without a stop, so any earlier
        // registration is removed first.
        eventParticipantSessionsDatabaseReference.removeEventListener(eventParticipantSessionChildEventListener);
        eventParticipantSessionsDatabaseReference.addChildEventListener(eventParticipantSessionChildEventListener);
    }
}
