/*
 * Shows the signed-in user's own rating and review for one conference session, and lets them open
 * an editor to write or change it. The session comes in through the fragment arguments.
 * onCreateView binds the views and builds the current event's ratings reference. Each onStart
 * reads the record under that reference keyed by session id and user id, then shows or hides the
 * review panel. The write button opens WriteReviewActivity only when the parent
 * SessionDetailsFragment reports participation, and the returned EventRatings replaces the shared
 * eventRatings field and redraws the panel.
 */
package com.dorvanor.conference.SPIGlobal.fragments.session;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.review.WriteReviewActivity;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.EventRatings;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

public class ScheduleMyReviewFragment extends ThemedFragment {

    /**
     * Extra key under which onActivityResult reads the edited EventRatings parcelable from the
     * editor's result intent.
     */
    public static final String EVENT_RATING_OBJECT = "event_rating_object";
    private static final String SCHEDULE_TAG = "schedule_object";
    private static final String TAG = ScheduleMyReviewFragment.class.getSimpleName();
    /**
     * Lets onActivityResult tell the review editor's result apart; any other request code goes to
     * the superclass.
     */
    private static final int REQUEST_CODE_WRITE_REVIEW = 100;

    /**
     * Kept from onCreateView so that Firebase callbacks can post view changes through
     * runOnUiThread.
     */
    private Activity mActivity;

    private LinearLayout layoutSpeakerReview;
    private TextView textViewReviewAuthor;
    private TextView textViewReviewTimestamp;
    private TextView textViewReviewBody;
    private RatingBar ratingBarReview;
    private TextView textViewWriteReviewButton;

    private Query findReviewQuery;
    private Session conferenceSession;

    // Google Firebase Database Tables Reference
    private DatabaseReference eventSessionRatingDatabaseRef;

    /**
     * Null until findReview finds a stored record or the editor returns one; it is passed to
     * WriteReviewActivity as it stands, so it can be null there.
     */
    private EventRatings eventRatings;


    /**
     * Puts the session in the arguments bundle so it survives fragment recreation; onCreate reads
     * it back under the same key.
     */
    public static ScheduleMyReviewFragment newInstance(Session session) {
        ScheduleMyReviewFragment fragment = new ScheduleMyReviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(SCHEDULE_TAG, session);
        fragment.setArguments(args);
        return fragment;
    }

    public ScheduleMyReviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments conferenceSession stays null.
        if (getArguments() != null) {
            conferenceSession = getArguments().getParcelable(SCHEDULE_TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mActivity = getActivity();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_speaker_my_review, container, false);

        layoutSpeakerReview = view.findViewById(R.id.layout_speaker_review);
        textViewReviewAuthor = view.findViewById(R.id.textview_review_author);
        textViewReviewTimestamp = view.findViewById(R.id.textview_review_timestamp);
        textViewReviewBody = view.findViewById(R.id.textview_review);
        ratingBarReview = view.findViewById(R.id.rating_bar_review);
        textViewWriteReviewButton = view.findViewById(R.id.textview_write_review_button);

        // The ratings list for the event currently held by the application; findReview appends the
        // session id and user uid to it.
        eventSessionRatingDatabaseRef = DatabaseTablesHelper
                .getEventSessionRatingsListDatabaseReference(ConferenceApplication.getInstance()
                .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());

        textViewWriteReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only participants may open the editor; everyone else gets a toast.
                if (isUserParticipating()) {
                    Intent goToReviewIntent = WriteReviewActivity.newIntent(mActivity,
                            false, true, false, conferenceSession.getSessionId(), eventRatings);
                    startActivityForResult(goToReviewIntent, REQUEST_CODE_WRITE_REVIEW);
                } else {
                    // getString needs the fragment to be attached; the try keeps any failure here
                    // from escaping the click handler.
                    try {
                        UiUtil.showToastMessage(getContext(), getString(R.string.error_message_prohibited_interaction_session));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Reads the flag from the enclosing SessionDetailsFragment; with no parent or another parent
     * type it logs and returns false, so the button only shows the toast.
     */
    private boolean isUserParticipating() {
        final Fragment parent = getParentFragment();
        if (parent instanceof SessionDetailsFragment) {
            return ((SessionDetailsFragment) parent).isUserParticipating;
        } else {
            Log.w(TAG, "Failed to retrieve parent fragment isUserParticipating field");
            return false;
        }
    }

    @Override
    public void onStart() {
        // Queries again on every start, so the panel is refreshed each time the fragment becomes
        // visible.
        super.onStart();
        findReview();
    }

    /**
     * Posted to the UI thread because it is called from the database callback as well as from
     * onActivityResult.
     */
    private void hideReviewLayout() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutSpeakerReview.setVisibility(View.GONE);
            }
        });
    }

    private void showReviewLayout() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutSpeakerReview.setVisibility(View.VISIBLE);
                // The joining space is kept because the character class omits spaces; a first name
                // "Ann\n" and last name "Lee" give "Ann\n Lee", which is shown as "by Ann  Lee".
                String reviewAuthor = ConferenceApplication.getInstance().getCurrentUser().getFirstName() + " " + ConferenceApplication.getInstance().getCurrentUser().getLastName();
                textViewReviewAuthor.setText("by " + reviewAuthor.replaceAll("[\\t\\n\\r]+"," "));
                if (eventRatings.getReview().length() > 0) {
                    textViewReviewBody.setText(eventRatings.getReview());
                } else {
                    textViewReviewBody.setText("");
                }
                // longValue drops any fractional part, so a stored 3.5 is shown as 3 stars.
                ratingBarReview.setRating(eventRatings.getRating().longValue());
            }
        });
    }

    /**
     * Looks up the single record at ratings/<sessionId>/<current user uid>.
     */
    public void findReview() {
        // check if already saved
        findReviewQuery = eventSessionRatingDatabaseRef
                .child(conferenceSession.getSessionId())
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        // keepSynced asks the Firebase client to keep this path cached and in sync, so the
        // one-shot read can be answered locally when offline.
        findReviewQuery.keepSynced(true);

        // A single-value listener fires once and then detaches, so later changes show only after
        // the next onStart or an editor result.
        findReviewQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // No value means this user has no review for the session yet, so the panel is
                // hidden.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    eventRatings = new EventRatings(dataSnapshot, conferenceSession.getSessionId());
                    // review Exists already
                    showReviewLayout();
                } else {
                    hideReviewLayout();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Speaker Rating", "DB Error Details: " + databaseError.getDetails());
                Log.e("Speaker Rating", "DB Error Message: " + databaseError.getMessage());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "In onActivityResult(...)");
        switch (requestCode) {
            case REQUEST_CODE_WRITE_REVIEW:
                // Update UI
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User updated review");
                        // A result without data is only logged. A result with data but no extras
                        // changes nothing.
                        if (data != null) {
                            // Storing Data
                            if (data.getExtras() != null) {
                                eventRatings = data.getExtras().getParcelable(EVENT_RATING_OBJECT);
                                // A missing parcel under EVENT_RATING_OBJECT clears the panel
                                // instead of showing the old rating.
                                if (eventRatings != null) {
                                    showReviewLayout();
                                } else {
                                    hideReviewLayout();
                                }
                            }
                        } else {
                            Log.i(TAG, "No filter data received");
                        }
                        break;
                    // Any other result code, such as a cancelled editor, leaves eventRatings and
                    // the panel unchanged.
                    default:
                        Log.i(TAG, "User did not update the filter list. Doing nothing");
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
