/*
 * Presents the current event's feedback questionnaire and writes the user's answers to Firebase
 * Realtime Database. onCreateView resolves the event and user, builds database references for the
 * questions and for this user's responses, then checks whether responses already exist; if they do
 * it leaves, otherwise it loads the questions ordered by creation timestamp into the adapter. The
 * submit menu item writes all answers in one updateChildren call, guarded by
 * mIsSubmissionProcessing, then shows a countdown dialog and bumps an Android response counter
 * through a transaction. An existing answer, a missing or empty question list, a failed read and
 * the countdown ending each report to the host through OnFeedbackFormSubmittedListener.
 */
package com.dorvanor.conference.SPIGlobal.fragments.info;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.FeedbackQuestionAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.EventFeedbackQuestion;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;
import com.dorvanor.conference.SPIGlobal.views.CountdownDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Questionnaire or Feedback when a user has finished an event
 */
public class FeedbackFragment extends ThemedFragment implements
        CountdownDialog.CountdownDialogCallbacks{

    private static final String TAG = FeedbackFragment.class.getSimpleName();

    private FeedbackQuestionAdapter mAdapter;
    private ArrayList<EventFeedbackQuestion> mEventFeedbackQuestions;
    private RecyclerView mRecyclerView;
    private FirebaseUser mFirebaseUser;
    private ProgressBar mProgressBar;
    private Event mEvent;
    private DatabaseReference mEventFeedbackQuestionsDatabaseReference;
    private CountdownDialog mFeedbackSuccessfullySentCountdownDialog;
    /**
     * Set true when a submission starts and reset to false on every outcome: write success, write
     * failure and an incomplete form. While it is true, another tap on submit only shows a toast.
     */
    private boolean mIsSubmissionProcessing;
    private Toolbar mToolbar;
    private TextView mNormalToolbarTitleText;
    private FragmentActivity fragmentActivity;
    /**
     * Points at this user's responses under the current event; stays null if building the
     * references threw, and then isFeedbackAlreadyAnswered goes straight to the no-questions
     * fallback.
     */
    private DatabaseReference mEventParticipantFeedbackResponsesDatabaseReference;


    /**
     * Callback to the host activity
     */
    OnFeedbackFormSubmittedListener mCallback;
    /**
     * The host activity must implement this; onAttach casts the context to it and every exit path
     * of the form calls onFeedbackFormSubmitted.
     */
    public interface OnFeedbackFormSubmittedListener {
        void onFeedbackFormSubmitted();
    }

    public FeedbackFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FeedbackFragment.
     */
    public static FeedbackFragment newInstance() {
        FeedbackFragment fragment = new FeedbackFragment();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        fragmentActivity = getActivity();
        setHasOptionsMenu(true);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_feedback_form), false);

        initializeVariables(view);

        isFeedbackAlreadyAnswered();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnFeedbackFormSubmittedListener) context;
        } catch (ClassCastException e) {
            // Rethrowing with a message makes a host without the interface fail at attach time
            // instead of at the first callback.
            throw new ClassCastException(context + " must implement OnFeedbackFormListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_submit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_submit) {
            // Submit current info to Firebase DB
            Log.i(TAG, "User submitted feedback: " + mAdapter.getEventFeedbackQuestions().toString());
            if (!mIsSubmissionProcessing) {

                mProgressBar.setVisibility(View.VISIBLE);
                mIsSubmissionProcessing = true;

                // Incomplete forms never reach the database; the flag is reset and a toast
                // explains the requirement.
                if (mAdapter.areAllQuestionsAnswered()) {
                    // User has answered all the questions

                    ArrayList<EventFeedbackQuestion> results = mAdapter.getEventFeedbackQuestions();
                    // Keys are question ids, so each question's result map becomes a child of the
                    // responses node in one multi-path update; two questions sharing an id would
                    // leave only the later one in the map.
                    Map<String, Object> childUpdates = new HashMap<>();
                    for (EventFeedbackQuestion eventFeedbackQuestion : results) {
                        childUpdates.put(eventFeedbackQuestion.getFeedbackQuestionId(), eventFeedbackQuestion.toFeedbackResultsMap());
                    }
                    mEventParticipantFeedbackResponsesDatabaseReference.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                // Feedback sent successfully. Move on to the next fragment in the activity.
                                mIsSubmissionProcessing = false;
                                mProgressBar.setVisibility(View.GONE);
                                try {
                                    // Showing the dialog can throw IllegalStateException when the
                                    // fragment's state is already saved or it is detached;
                                    // catching it lets runTransaction still run.
                                    mFeedbackSuccessfullySentCountdownDialog.show(getChildFragmentManager(),
                                            mFeedbackSuccessfullySentCountdownDialog.getTag());
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                // The counter is incremented only after the answers were written
                                // successfully.
                                runTransaction();
                            } else {
                                // Error sending feedback. Allow the user to try again.
                                mIsSubmissionProcessing = false;
                                mProgressBar.setVisibility(View.GONE);
                                Log.e(TAG, "Error writing to feedback database", databaseError.toException());
                                try {
                                    UiUtil.showToastMessage(fragmentActivity, getString(R.string.error_message_feedback_db_error));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    // Show some error
                    mIsSubmissionProcessing = false;
                    mProgressBar.setVisibility(View.GONE);
                    try {
                        UiUtil.showToastMessage(fragmentActivity, getString(R.string.message_feedback_submission_requirements));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // True is returned only when this tap started processing; a tap while busy falls
                // through to the warning log and returns false.
                return true;
            } else {
                try {
                    UiUtil.showToastMessage(fragmentActivity, "Feedback submission is already being processed...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for any other menu item and also for a submit tap while a submission is in
        // progress.
        Log.w(TAG, "No implementation yet for menu item: " + id);
        return false;
    }


    /**
     * Sets initial state of the Feedback fragment
     * @param view View specified
     */
    private void initializeVariables(View view) {
        fragmentActivity = getActivity();
        mEvent = ConferenceApplication.getInstance().getEvent();
        mFirebaseUser = ConferenceApplication.getInstance().getFirebaseUser();
        mEventFeedbackQuestions = new ArrayList<>();
        mIsSubmissionProcessing = false;
        // Created up front so it is ready when the write completes; when its countdown ends,
        // onCountdownFinish reports to the host.
        mFeedbackSuccessfullySentCountdownDialog = CountdownDialog.newInstance(null, getString(R.string.message_feedback_success));

        // A missing event or a null user throws here and is swallowed; the first reference may
        // already be set while the responses reference stays null.
        try {
            mEventFeedbackQuestionsDatabaseReference = DatabaseTablesHelper.getEventFeedbackQuestionsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mEvent.getEventId());
            mEventParticipantFeedbackResponsesDatabaseReference = DatabaseTablesHelper.getEventParticipantFeedbackResponsesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mEvent.getEventId(), mFirebaseUser.getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mRecyclerView = view.findViewById(R.id.recycler_view_feedback_questions);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(fragmentActivity));

        // The adapter starts with an empty list; getFeedbackQuestions later swaps in the loaded
        // questions with setData.
        mAdapter = new FeedbackQuestionAdapter(fragmentActivity, mEventFeedbackQuestions, mThemeUtil);
        mRecyclerView.setAdapter(mAdapter);

        mProgressBar = view.findViewById(R.id.progress_bar);

    }

    /**
     * Checked first before asking questionnaire questions again, to avoid user from answering
     * again.
     */
    private void isFeedbackAlreadyAnswered() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Without a responses reference the database cannot be checked, so the user is sent to the
        // fallback, which reports to the host.
        if (mEventParticipantFeedbackResponsesDatabaseReference != null) {
            mEventParticipantFeedbackResponsesDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        Log.d(TAG, "Data Snapshot: " + dataSnapshot.toString());
                        // Any child at all under this user's responses node counts as an already
                        // answered form; only zero children leads on to loading the questions.
                        if (dataSnapshot.getChildrenCount() == 0) {
                            // Feedback hasn't been answered yet.
                            Log.i(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                            getFeedbackQuestions();
                        } else {
                            Log.i(TAG, "Feedback has already been answered by the user.");
                            try {
                                UiUtil.showToastMessage(fragmentActivity, "Your feedback has already been submitted");
                                ((DashboardActivity)getActivity()).changeFragment(InfoFragment.newInstance(), null, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mCallback.onFeedbackFormSubmitted();
                        }
                    } else {
                        // Feedback hasn't been answered yet.
                        Log.d(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                        getFeedbackQuestions();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error connecting to db", databaseError.toException());
                    try {
                        UiUtil.showToastMessage(fragmentActivity, getString(R.string.message_no_feedback_available));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failed read is handled as finished: the user sees a toast and the host is
                    // told the form is done.
                    mCallback.onFeedbackFormSubmitted();
                }
            });


        } else {
            mProgressBar.setVisibility(View.GONE);
            noFeedbackQuestionsFallback();
        }
    }

    /**
     * Increments the counter at event-analytics/<event id>/feedback-form-responses/android, where
     * the event id comes from preferences rather than from mEvent. A transaction is used so
     * concurrent increments from several devices are not lost; the handler may run more than once
     * and must stay free of side effects.
     */
    private void runTransaction() {
        try {
            FirebaseDatabase
                    .getInstance()
                    .getReference()
                    .child("event-analytics")
                    .child(ConstantsHelper.getPrefsEventId(fragmentActivity))
                    .child("feedback-form-responses")
                    .child("android")
                    .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            long score;
                            if (mutableData == null) {
                                return Transaction.success(mutableData);
                            }

                            // A node with no value yet starts from zero, so the first response
                            // stores 1; a stored 4 becomes 5.
                            if (mutableData.getValue() == null) {
                                score = 0;
                            } else {
                                // The cast needs the stored value to be a whole number, which the
                                // database client returns as a Long.
                                score = (long) mutableData.getValue();
                            }
                            // Increment the Android feedback response counter.
                            mutableData.setValue(score + 1);
                            // Return the new data; it will be committed to the database.
                            return Transaction.success(mutableData);
                        }

                        // The commit result is ignored; the user has already seen the success
                        // dialog by this point.
                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getFeedbackQuestions() {
        Log.d(TAG, "Retrieving feedback questions");
        if (mEventFeedbackQuestionsDatabaseReference != null) {
            // keepSynced(true) keeps a local copy of the question list up to date so later reads
            // can be served from the cache.
            mEventFeedbackQuestionsDatabaseReference.keepSynced(true);

            // Ordering by created_at_timestamp makes the questions appear in the order they were
            // created.
            mEventFeedbackQuestionsDatabaseReference.orderByChild("created_at_timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.i(TAG, "Request successful");
                    if (dataSnapshot != null) {
                        Log.i(TAG, "event-feedback-questions table exists");
                        Log.d(TAG, "Number of children: " + dataSnapshot.getChildrenCount());

                        // After the fallback runs, execution continues, so the adapter still gets
                        // an empty list and the progress bar is hidden.
                        if (dataSnapshot.getChildrenCount() <= 0) {
                            // No feedback questions
                            noFeedbackQuestionsFallback();
                        }

                        // A fresh list replaces the field each time, and that list is the one
                        // passed to the adapter below.
                        mEventFeedbackQuestions = new ArrayList<>();

                        for (DataSnapshot eventQuestionDataSnapshot : dataSnapshot.getChildren()) {
                            // Each child snapshot is turned into a question by the
                            // EventFeedbackQuestion(DataSnapshot) constructor, in query order.
                            EventFeedbackQuestion eventFeedbackQuestion = new EventFeedbackQuestion(eventQuestionDataSnapshot);
                            mEventFeedbackQuestions.add(eventFeedbackQuestion);
                        }
                        Log.i(TAG, "Retrieved event feedback questions: " + mEventFeedbackQuestions.toString());

                        mAdapter.setData(mEventFeedbackQuestions);
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        // Table doesn't exist
                        Log.w(TAG, "event-feedback-questions table doesn't exist");
                        noFeedbackQuestionsFallback();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Error connecting to database exception
                    Log.e(TAG, "Error connecting to database", databaseError.toException());
                    noFeedbackQuestionsFallback();
                }
            });
        }
    }

    /**
     * Shared by every path where no questionnaire can be shown: it shows a toast, then reports to
     * the host. getString throws when the fragment is detached, which is why the toast is wrapped
     * in a try.
     */
    private void noFeedbackQuestionsFallback() {
        try {
            UiUtil.showToastMessage(fragmentActivity, getString(R.string.message_no_feedback_questions));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mCallback.onFeedbackFormSubmitted();
    }

    @Override
    public void onCountdownFinish() {
        // Fires when the success dialog's countdown ends; it is the only path that reports to the
        // host after a successful submission.
        mCallback.onFeedbackFormSubmitted();
    }
}
