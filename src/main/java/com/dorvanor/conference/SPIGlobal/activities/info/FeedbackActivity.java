/*
 * Shows a one-time feedback form for the current event. onCreate prepares state and views, then
 * reads the user's response node once. If that node has children, it shows a toast and closes;
 * otherwise it loads the event's questions, ordered by created_at_timestamp, into the recycler
 * adapter. A missing reference, a cancelled read or an empty question list all go through
 * noFeedbackQuestionsFallback, which shows a toast and closes. runTransaction atomically
 * increments a per-event counter, and the countdown dialog callback closes the screen when its
 * countdown ends.
 */
package com.dorvanor.conference.SPIGlobal.activities.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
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
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.FeedbackQuestionAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.EventFeedbackQuestion;
import com.dorvanor.conference.SPIGlobal.themed.ThemedActivity;
import com.dorvanor.conference.SPIGlobal.views.CountdownDialog;

import java.util.ArrayList;

public class FeedbackActivity extends ThemedActivity
        implements CountdownDialog.CountdownDialogCallbacks {

    private static final String TAG = FeedbackActivity.class.getSimpleName();

    private Context mContext;
    private FirebaseUser mFirebaseUser;
    private Event mEvent;
    private ArrayList<EventFeedbackQuestion> mEventFeedbackQuestions;
    private boolean mIsSubmissionProcessing;

    // Database references
    private DatabaseReference mEventFeedbackQuestionsDatabaseReference;
    private DatabaseReference mEventParticipantFeedbackResponsesDatabaseReference;

    // Views
    private TextView mNormalToolbarTitleText;
    private RecyclerView mRecyclerView;
    private FeedbackQuestionAdapter mAdapter;
    private ProgressBar mProgressBar;

    /**
     * Built with a null title and the success message; when its countdown ends, onCountdownFinish
     * closes the screen.
     */
    private CountdownDialog mFeedbackSuccessfullySentCountdownDialog;

    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, FeedbackActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Lets AppCompat inflate vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        initializeVariables();
        // initializeVariables must run first, because the check uses the response reference,
        // progress bar and adapter it creates.
        isFeedbackAlreadyAnswered();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Every close path here calls onBackPressed, so all of them end with the slide-to-bottom
        // transition.
        AnimationUtil.slideToBottomTransition((AppCompatActivity) mContext);
    }

    private void initializeVariables() {
        mContext = this;

        mEvent = ConferenceApplication.getInstance().getEvent();
        mFirebaseUser = ConferenceApplication.getInstance().getFirebaseUser();
        mEventFeedbackQuestions = new ArrayList<>();
        mIsSubmissionProcessing = false;

        // Dialogs
        mFeedbackSuccessfullySentCountdownDialog = CountdownDialog.newInstance(null,
                getString(R.string.message_feedback_success));

        // Database references
        try {
            // If the event or user is null, the exception is caught and the response reference
            // stays null, so isFeedbackAlreadyAnswered takes the fallback and closes.
            mEventFeedbackQuestionsDatabaseReference = DatabaseTablesHelper.getEventFeedbackQuestionsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    mEvent.getEventId());
            mEventParticipantFeedbackResponsesDatabaseReference = DatabaseTablesHelper.getEventParticipantFeedbackResponsesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    mEvent.getEventId(),
                    mFirebaseUser.getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tool bar
        mToolbar = SystemUtils.setupToolbar(this, true);
        // The navigation icon is a close icon, and tapping it goes through onBackPressed like the
        // hardware Back button.
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_close_primary_24dp));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mNormalToolbarTitleText = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mNormalToolbarTitleText.setText(getString(R.string.label_feedback_form));

        // Recycler view
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_feedback_questions);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // Starts with the empty list; the loaded questions are supplied later through setData.
        mAdapter = new FeedbackQuestionAdapter(mContext, mEventFeedbackQuestions, mThemeUtil);
        mRecyclerView.setAdapter(mAdapter);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void isFeedbackAlreadyAnswered() {
        // Stays visible until the questions load; only the success path in getFeedbackQuestions
        // hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        if (mEventParticipantFeedbackResponsesDatabaseReference != null) {

            // Attach listener to feedback responses of the user
            mEventParticipantFeedbackResponsesDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null) {

                        Log.d(TAG, "Data Snapshot: " + dataSnapshot.toString());

                        // Check if there are any responses from the user
                        if (dataSnapshot.getChildrenCount() == 0) {

                            // Zero children means no responses are stored for this user, so the
                            // form is loaded.
                            Log.i(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");

                            // Get the feedback questions to be answered by the user
                            getFeedbackQuestions();

                        } else {
                            Log.i(TAG, "Feedback has already been answered by the user.");
                            try {
                                UiUtil.showToastMessage(mContext, "Your feedback has already been submitted");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Closes without loading questions, so feedback cannot be answered a
                            // second time.
                            onBackPressed();
                        }

                    } else {

                        // A null snapshot is treated like an empty one, so the form is loaded.
                        Log.d(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                        getFeedbackQuestions();

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error connecting to db", databaseError.toException());
                    try {
                        UiUtil.showToastMessage(mContext, getString(R.string.message_no_feedback_available));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onBackPressed();
                }
            });

        } else {
            noFeedbackQuestionsFallback();
        }
    }

    /**
     * Increments a counter at event-analytics/<event id>/feedback-form-responses/android, using
     * the event id stored in preferences rather than mEvent. A transaction can rerun doTransaction
     * on contention, so each attempt reads the current value; a missing value starts at 0, so the
     * first write stores 1. The completion result is ignored.
     */
    private void runTransaction() {
        try {
            FirebaseDatabase.getInstance().getReference()
                    .child("event-analytics")
                    .child(ConstantsHelper.getPrefsEventId(mContext))
                    .child("feedback-form-responses")
                    .child("android")
                    .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            Transaction.Result result;
                            if (mutableData == null) {
                                result = Transaction.success(mutableData);
                            } else {
                                long counter = 0;
                                if (mutableData.getValue() != null) {
                                    // Firebase returns integral numbers as Long, which makes this
                                    // cast valid for stored counters.
                                    counter = (long) mutableData.getValue();
                                }
                                mutableData.setValue(counter + 1);
                                result = Transaction.success(mutableData);
                            }
                            return result;
                        }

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

            // Keeps the questions node synced locally, so later reads can be served from the
            // cache.
            mEventFeedbackQuestionsDatabaseReference.keepSynced(true);
            mEventFeedbackQuestionsDatabaseReference.orderByChild("created_at_timestamp")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.i(TAG, "Request successful");

                    if (dataSnapshot != null) {
                        Log.i(TAG, "event-feedback-questions table exists");
                        Log.d(TAG, "Number of children: " + dataSnapshot.getChildrenCount());
                        // The fallback toasts and closes, but execution continues below, giving
                        // the adapter an empty list and hiding the progress bar.
                        if (dataSnapshot.getChildrenCount() <= 0) {
                            noFeedbackQuestionsFallback();
                        }
                        // A new list replaces the one passed to the adapter at construction;
                        // setData hands it over.
                        mEventFeedbackQuestions = new ArrayList<>();

                        for (DataSnapshot eventQuestionDataSnapshot : dataSnapshot.getChildren()) {
                            // Each child is turned into a question. Iterating the ordered query's
                            // snapshot keeps the created_at_timestamp order.
                            EventFeedbackQuestion eventFeedbackQuestion = new EventFeedbackQuestion(eventQuestionDataSnapshot);
                            mEventFeedbackQuestions.add(eventFeedbackQuestion);
                        }

                        Log.i(TAG, "Retrieved event feedback questions: " + mEventFeedbackQuestions.toString());

                        mAdapter.setData(mEventFeedbackQuestions);
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        Log.w(TAG, "event-feedback-questions table doesn't exist");
                        noFeedbackQuestionsFallback();
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error connecting to database", databaseError.toException());
                    noFeedbackQuestionsFallback();
                }
            });

        }
    }

    private void noFeedbackQuestionsFallback() {
        try {
            // The toast is wrapped in try so that a failure there still lets the screen close.
            UiUtil.showToastMessage(mContext, getString(R.string.message_no_feedback_questions));
        } catch (Exception e) {
            e.printStackTrace();
        }
        onBackPressed();
    }

    @Override
    public void onCountdownFinish() {
        // Closes through onBackPressed, so the slide transition runs after the success countdown.
        onBackPressed();
    }
}
