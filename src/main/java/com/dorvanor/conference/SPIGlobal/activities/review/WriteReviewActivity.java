/*
 * Lets the user give a star rating and a written review for a speaker, session or exhibitor, and
 * saves it to the Firebase Realtime Database under the item's key and the signed-in user's uid.
 * Callers build the launch intent with newIntent, and onCreate reads those extras, builds the
 * three possible database references and fills the form from any earlier rating. Tapping the send
 * menu item goes through onOptionsItemSelected into sendReview, which writes to the one reference
 * picked by the flags. On success showReviewSuccessDialog returns the new rating as the result and
 * closes the screen after three seconds; on failure a toast is shown and the form stays open for
 * another try.
 */
package com.dorvanor.conference.SPIGlobal.activities.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.models.EventRatings;
import com.dorvanor.conference.SPIGlobal.themed.ThemedActivity;

public class WriteReviewActivity extends ThemedActivity {
    public static final String TAG = WriteReviewActivity.class.getSimpleName();

    /**
     * Bundle keys shared by newIntent and onCreate; the three boolean flags decide which ratings
     * list sendReview writes to.
     */
    public static final String EVENT_IS_SPEAKER_RATING = "is_speaker_rating_tag";
    public static final String EVENT_IS_SESSION_RATING = "is_session_rating_tag";
    public static final String EVENT_IS_EXHIBITOR_RATING = "is_exhibitor_rating_tag";
    public static final String EVENT_ITEM_KEY = "item_key";
    /**
     * Carries an earlier EventRatings, used only to fill the form when the screen opens.
     */
    public static final String EVENT_RATING = "event_rating_old";

    private Context mContext;
    private Handler mHandler;

    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;

    private EditText editTextReview;
    private AppCompatRatingBar ratingBarReview;
    private boolean isSpeakerRating, isSessionRating, isExhibitorRating;
    private DatabaseReference writeSpeakerRatingDatabaseRef, writeSessionRatingDatabaseRef;
    private DatabaseReference writeExhibitorRatingDatabaseRef;
    /**
     * Holds the earlier rating passed in at launch until sendReview replaces it with the rating
     * being sent, which is the one returned as the result.
     */
    private EventRatings eventRatings;

    private AlertDialog reviewSuccessDialog;

    private String itemKey;

    /**
     * Set before sendReview starts and cleared on every completion path, so repeated taps on the
     * send item while a write is pending do not start a second write.
     */
    private boolean isPostingReview = false;

    private ProgressBar progressBar;

    /**
     * Posted by showReviewSuccessDialog with a 3000 ms delay, so the success dialog stays up for
     * about three seconds before the screen closes.
     */
    private Runnable autoDismissTask = new Runnable() {
        @Override
        public void run() {
            WriteReviewActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_review);
        mContext = this;
        mHandler = new Handler();

        // Without extras every flag stays false and itemKey stays null.
        if (getIntent().getExtras() != null) {
            isSpeakerRating = getIntent().getExtras().getBoolean(EVENT_IS_SPEAKER_RATING, false);
            isSessionRating = getIntent().getExtras().getBoolean(EVENT_IS_SESSION_RATING, false);
            isExhibitorRating = getIntent().getExtras().getBoolean(EVENT_IS_EXHIBITOR_RATING, false);
            eventRatings = getIntent().getExtras().getParcelable(EVENT_RATING);
            itemKey = getIntent().getExtras().getString(EVENT_ITEM_KEY, "");
        }

        // Each reference is the event's ratings list for its kind, then the item key, then the
        // current user's uid, so one user has a single node per item and a later send overwrites
        // it. If any call here throws, that reference and the ones after it stay null, and
        // sendReview then gives up without writing.
        try {
            writeSpeakerRatingDatabaseRef = DatabaseTablesHelper.getEventSpeakerRatingsListDatabaseReference(ConferenceApplication.getInstance()
                    .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance()
                    .getEvent().getEventId()).child(itemKey).child(ConferenceApplication.getInstance()
                    .getFirebaseUser().getUid());
            writeSessionRatingDatabaseRef = DatabaseTablesHelper.getEventSessionRatingsListDatabaseReference(ConferenceApplication.getInstance()
                    .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance()
                    .getEvent().getEventId()).child(itemKey).child(ConferenceApplication.getInstance()
                    .getFirebaseUser().getUid());
            writeExhibitorRatingDatabaseRef = DatabaseTablesHelper.getEventExhibitorRatingsListDatabaseReference(ConferenceApplication.getInstance()
                    .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance()
                    .getEvent().getEventId()).child(itemKey).child(ConferenceApplication.getInstance()
                    .getFirebaseUser().getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }


        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // The cast needs mContext to be an AppCompatActivity; mToolbar is inherited, not declared
        // here.
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);
        setToolbarTitle("Write a Review", false);
        editTextReview = (EditText) findViewById(R.id.edit_text_review);
        ratingBarReview = (AppCompatRatingBar) findViewById(R.id.rating_bar_review);
        // Only a non-empty review and a rating above zero are copied, so a stored rating of 0
        // leaves the bar at its layout default.
        if (eventRatings != null) {
            if (eventRatings.getReview() != null && eventRatings.getReview().length() > 0) {
                editTextReview.setText(eventRatings.getReview());
            }
            if (eventRatings.getRating() != null && eventRatings.getRating() > 0) {
                ratingBarReview.setRating(eventRatings.getRating());
            }

        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Forces the menu to be rebuilt through onCreateOptionsMenu so the send item shows.
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is tied to this window, so it is dismissed here when autoDismissTask or the
        // user finishes the activity.
        if (reviewSuccessDialog != null)
            reviewSuccessDialog.dismiss();
    }

    /**
     * eventRatings may be null when the user has not rated the item before; the boolean flags are
     * expected to have just one set to true.
     */
    public static Intent newIntent(Context context, boolean isSpeakerRating, boolean isSessionRating,
                                   boolean isExhibitorRating, String itemKey, @Nullable EventRatings eventRatings) {
        Intent intent = new Intent(context, WriteReviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(EVENT_IS_SPEAKER_RATING, isSpeakerRating);
        bundle.putBoolean(EVENT_IS_SESSION_RATING, isSessionRating);
        bundle.putBoolean(EVENT_IS_EXHIBITOR_RATING, isExhibitorRating);
        bundle.putString(EVENT_ITEM_KEY, itemKey);
        bundle.putParcelable(EVENT_RATING, eventRatings);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Only one of the two title views shows text; the other is cleared so both are never visible
     * at once.
     */
    public void setToolbarTitle(String title, boolean setCenterTitle) {
        if (setCenterTitle) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    /**
     * The result extra "event_rating_object" carries the EventRatings just sent.
     */
    private void showReviewSuccessDialog() {

        // Called only after a successful write in sendReview, which has already set eventRatings,
        // so a result is normally set here.
        if (eventRatings != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("event_rating_object", eventRatings);
            setResult(Activity.RESULT_OK, returnIntent);
        }

        isPostingReview = false;
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View layout = ((Activity) mContext).getLayoutInflater().inflate(R.layout.dialog_review_success, null);
        builder.setView(layout);
        // Not cancelable, so back presses and outside taps do not close it; only autoDismissTask
        // ends the screen.
        builder.setCancelable(false);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reviewSuccessDialog = builder.create();
                // The isFinishing check stops the dialog from being shown on an activity that is
                // already closing.
                if (null != reviewSuccessDialog && !reviewSuccessDialog.isShowing() && !isFinishing()) {
                    reviewSuccessDialog.show();
                }
                // Scheduled whether or not the dialog was shown, so the screen still closes three
                // seconds after a successful send.
                mHandler.postDelayed(autoDismissTask, 3000);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_write_review, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means the item was handled; unknown ids return false so the framework can process
        // them.
        boolean result = true;

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        Log.d(TAG, "Selected item: " + id);

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.item_write_review:
                // Ignores taps while a previous write has not yet succeeded or failed.
                if (!isPostingReview) {
                    isPostingReview = true;
                    sendReview();
                }
                break;

            default:
                Log.w(TAG, "No implementation yet for menu item: " + id);
                result = false;
                break;
        } // end switch

        return result;
    }

    /**
     * Builds a new EventRatings from the form and writes it with setValue, which replaces the
     * whole node for this user and item. Speaker is checked before session and session before
     * exhibitor, so only the first true flag is used.
     */
    private void sendReview() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        eventRatings = new EventRatings();
        // The cast to long drops any fraction, so a bar set to 3.5 stars is stored as 3.
        eventRatings.setRating((long) ratingBarReview.getRating());
        // Leading and trailing spaces are removed; an empty review is still sent.
        eventRatings.setReview(editTextReview.getText().toString().trim());
        if (isSpeakerRating) {
            if (writeSpeakerRatingDatabaseRef != null) {
                // toMapRating supplies the map that becomes the node's value; the success and
                // failure listeners are attached to the Task returned by setValue.
                writeSpeakerRatingDatabaseRef.setValue(eventRatings.toMapRating()).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        isPostingReview = false;
                        // Success order for speakers: hide the progress bar, clear the flag, then
                        // show the dialog.
                        showReviewSuccessDialog();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        isPostingReview = false;
                        // The form and its values stay as they were, so the user can tap send
                        // again.
                        ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a review again");
                    }
                });
            } else {
                // Reached when building the speaker reference failed in onCreate; nothing is
                // written and the user gets no message.
                isPostingReview = false;
                progressBar.setVisibility(View.GONE);
            }
        } else if (isSessionRating) {
            if (writeSessionRatingDatabaseRef != null) {
                writeSessionRatingDatabaseRef.setValue(eventRatings.toMapRating()).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        isPostingReview = false;
                        // For sessions the dialog is requested before the progress bar is hidden;
                        // both happen on the UI thread.
                        showReviewSuccessDialog();
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        isPostingReview = false;
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a review again");
                    }
                });
            } else {
                // Same as the speaker branch: without a reference the send is dropped after
                // resetting the flag and the progress bar.
                isPostingReview = false;
                progressBar.setVisibility(View.GONE);
            }
        } else if (isExhibitorRating) {
            if (writeExhibitorRatingDatabaseRef != null) {
                writeExhibitorRatingDatabaseRef.setValue(eventRatings.toMapRating()).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Unlike the other branches, this hides the progress bar directly, relying
                        // on Task listeners added without an executor running on the main thread.
                        progressBar.setVisibility(View.GONE);
                        isPostingReview = false;
                        showReviewSuccessDialog();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        isPostingReview = false;
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a review again");
                    }
                });
            } else {
                // Without an exhibitor reference the send is dropped after resetting the flag and
                // the progress bar.
                isPostingReview = false;
                progressBar.setVisibility(View.GONE);
            }
        }
    }

}
