/*
 * Shows the signed-in user's own review of one speaker and lets them open an editor to write or
 * change it. newInstance stores the speaker in the arguments, and onCreate reads it back and
 * initialises the view model with a repository for the event id kept in preferences. onCreateView
 * binds the views and wires the write button. Each onStart calls findReview, which observes this
 * user's rating for the speaker and shows or hides the review block; onStop detaches that
 * observer. A result from the editor can also replace the shown review directly.
 */
package com.dorvanor.conference.SPIGlobal.fragments.speaker;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.review.WriteReviewActivity;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.EventRatings;
import com.dorvanor.conference.SPIGlobal.models.Speaker;
import com.dorvanor.conference.SPIGlobal.repositories.EventRatingsRepository;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;
import com.dorvanor.conference.SPIGlobal.viewmodels.EventRatingsViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.ViewModelHelper;

public class SpeakerMyReviewFragment extends ThemedFragment {
    private static final String TAG = SpeakerMyReviewFragment.class.getSimpleName();

    /**
     * Argument key written by newInstance and read in onCreate; the two must stay in step.
     */
    private static final String SPEAKER_TAG = "speaker_object";
    /**
     * Key of the EventRatings parcelable that onActivityResult reads from the returned Intent
     * extras.
     */
    public static final String EVENT_RATING_OBJECT = "event_rating_object";

    /**
     * Request code for the editor; onActivityResult handles only this code and passes every other
     * code to super.
     */
    private static final int REQUEST_CODE_WRITE_REVIEW = 100;

    // Fields
    private Speaker speaker;

    // View Model
    private EventRatingsViewModel eventRatingsViewModel;

    // Database
    private DatabaseReference eventSpeakerRatingsDatabaseRef;
    private Query findReviewQuery;

    // UI
    private Activity mActivity;
    private LinearLayout layoutSpeakerReview;
    private TextView textViewReviewAuthor;
    private TextView textViewReviewTimestamp;
    private TextView textViewReviewBody;
    private AppCompatRatingBar ratingBarReview;
    private TextView textViewWriteReviewButton;

    private LifecycleOwner lifecycleOwner;
    /**
     * Last known review of this user for this speaker, set by the observer or by an editor result.
     * It stays null until a non-null rating arrives, so the write button may pass null to the
     * editor.
     */
    private EventRatings eventRatings;
    /**
     * Kept so onStop can remove the observer that onStart added; it is null between a stop and the
     * next start.
     */
    private LiveData<EventRatings> speakerEventRatingLiveData;

    /**
     * The speaker travels as a parcelable in the fragment arguments rather than a field, so a
     * recreated fragment can read it again.
     */
    public static SpeakerMyReviewFragment newInstance(Speaker speaker) {

        SpeakerMyReviewFragment fragment = new SpeakerMyReviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(SPEAKER_TAG, speaker);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the speaker stays null, and findReview dereferences it at the next
        // start.
        if (getArguments() != null) {
            this.speaker = getArguments().getParcelable(SPEAKER_TAG);
        }

        // init runs on every onCreate, with a repository built for the event id read from
        // preferences.
        this.eventRatingsViewModel = ViewModelHelper
                .getViewModelProvider(getActivity(), null)
                .get(EventRatingsViewModel.class);
        this.eventRatingsViewModel
                .init(new EventRatingsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        mActivity = getActivity();
        // The fragment itself, not its view, owns the observers, which is why onStop removes them
        // by hand.
        lifecycleOwner = this;

        View view = inflater.inflate(R.layout.fragment_speaker_my_review, container, false);

        this.layoutSpeakerReview = view.findViewById(R.id.layout_speaker_review);
        this.textViewReviewAuthor = view.findViewById(R.id.textview_review_author);
        this.textViewReviewTimestamp = view.findViewById(R.id.textview_review_timestamp);
        this.textViewReviewBody = view.findViewById(R.id.textview_review);
        this.ratingBarReview = view.findViewById(R.id.rating_bar_review);
        this.textViewWriteReviewButton = view.findViewById(R.id.textview_write_review_button);

        this.eventSpeakerRatingsDatabaseRef = DatabaseTablesHelper
                .getEventSpeakerRatingsListDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConferenceApplication.getInstance().getEvent().getEventId());

        textViewWriteReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor opens only when the parent is SpeakerDetailsFragment and its
                // isUserParticipating flag is true. Non-participants get a toast, and any other
                // parent only logs a warning.
                if (getParentFragment() instanceof SpeakerDetailsFragment) {
                    if (((SpeakerDetailsFragment)getParentFragment()).isUserParticipating) {
                        // Passes the speaker key and the current eventRatings, which may be null,
                        // so the editor can start empty or prefilled.
                        Intent goToReviewIntent = WriteReviewActivity.newIntent(
                                mActivity,
                                true,
                                false,
                                false,
                                speaker.getSpeakerKey(),
                                eventRatings);
                        startActivityForResult(goToReviewIntent, REQUEST_CODE_WRITE_REVIEW);
                    } else {
                        UiUtil.showToastMessage(
                                getContext(),
                                getString(R.string.error_message_prohibited_write_speaker_review));
                    }
                } else {
                    Log.w(TAG, "Parent fragment isn't SpeakerDetailsFragment");
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh LiveData and observer are made on every start; the removal in onStop keeps this
        // to one observer at a time.
        this.findReview();
    }

    @Override
    public void onStop() {
        // The observer added in onStart is removed here so each start keeps only one.
        if (speakerEventRatingLiveData != null) {
            speakerEventRatingLiveData.removeObservers(lifecycleOwner);
            speakerEventRatingLiveData = null;
        }
        super.onStop();
    }

    private void hideReviewLayout() {
        Log.d(TAG, "Hiding review layout");

        // Visibility changes are posted through the activity's UI thread, so callers need not be
        // on the main thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutSpeakerReview.setVisibility(View.GONE);
            }
        });
    }

    private void showReviewLayout() {
        Log.d(TAG, "Showing review layout");

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutSpeakerReview.setVisibility(View.VISIBLE);

                // The author line joins the current user's first and last names with a space, then
                // turns each run of tabs, newlines or carriage returns into one space. For
                // example, "Ann\t" and "Lee" give "Ann\t Lee", then "by Ann  Lee" with two spaces.
                String name = ConferenceApplication.getInstance().getCurrentUser().getFirstName() +
                        " " +
                        ConferenceApplication.getInstance().getCurrentUser().getLastName();
                textViewReviewAuthor
                        .setText(
                                "by "
                                    +
                                        name
                                        .replaceAll("[\\t\\n\\r]+"," "));

                // Both branches set the body text, so a previous review's text never lingers;
                // getReview must not be null here.
                if (eventRatings.getReview().length() > 0) {
                    textViewReviewBody.setText(eventRatings.getReview());
                } else {
                    textViewReviewBody.setText("");
                }

                // longValue drops any fractional part, so a stored 3.5 displays as 3 stars.
                ratingBarReview.setRating(eventRatings.getRating().longValue());
            }
        });
    }

    public void findReview() {
        // The query is keyed by speaker key and Firebase user uid, so only this user's rating for
        // this speaker is observed.
        this.speakerEventRatingLiveData = this.eventRatingsViewModel.getSpeakerEventRating(
                this.speaker.getSpeakerKey(),
                ConferenceApplication.getInstance().getFirebaseUser().getUid());
        this.speakerEventRatingLiveData.observe(lifecycleOwner, new Observer<EventRatings>() {
            @Override
            public void onChanged(@Nullable EventRatings eventRatingResults) {
                // A null emission means the user has no rating for this speaker, so the review
                // block is hidden rather than showing stale values.
                if (eventRatingResults != null) {
                    Log.e(TAG, "Has Ratings");
                    eventRatings = eventRatingResults;
                    showReviewLayout();
                } else {
                    Log.e(TAG, "Has no rating?");
                    hideReviewLayout();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "In onActivityResult(...)");
        if (requestCode == REQUEST_CODE_WRITE_REVIEW)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Log.i(TAG, "User updated review");
                // On RESULT_OK the returned rating replaces eventRatings at once, without waiting
                // for the LiveData. A result lacking the parcelable hides the block. A null
                // Intent, or an Intent without extras, leaves the current display unchanged.
                if (data != null) {
                    if (data.getExtras() != null)
                    {
                        eventRatings = data.getExtras().getParcelable(EVENT_RATING_OBJECT);
                        if (eventRatings != null) {
                            showReviewLayout();
                        } else {
                            hideReviewLayout();
                        }
                    }
                } else {
                    Log.i(TAG, "No filter data received");
                }
            } else {
                // A cancelled or failed edit keeps whatever review is already shown.
                Log.i(TAG, "User did not the review. Doing nothing");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
