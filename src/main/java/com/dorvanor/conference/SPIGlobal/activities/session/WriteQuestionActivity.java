/*
 * Lets the user type a question for one session and post it to that session's question list in
 * Firebase Realtime Database. The session arrives as a Parcelable extra, and onCreate combines its
 * id with the application's current event id to build the database reference. Posting pushes a new
 * child holding the question text and the signed-in user's uid. A flag blocks a second post while
 * one is in flight. On success a countdown dialog is shown, and onCountdownFinish then closes the
 * screen with a slide-to-right transition.
 */
package com.dorvanor.conference.SPIGlobal.activities.session;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.EventSessionQuestion;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.themed.ThemedActivity;
import com.dorvanor.conference.SPIGlobal.views.CountdownDialog;

public class WriteQuestionActivity extends ThemedActivity
    implements CountdownDialog.CountdownDialogCallbacks {

  public static final String EXTRA_SESSION = "session";
  private static final String TAG = WriteQuestionActivity.class.getSimpleName();
  private Context mContext;
  private Event mEvent;
  private Session mSession;
  /**
   * True from the moment a post starts until its completion callback runs, whether the write
   * succeeded or failed.
   */
  private boolean mIsPostingQuestion;

  /**
   * Stays null if building the reference throws in onCreate; postQuestion then writes nothing.
   */
  private DatabaseReference mEventSessionQuestionsDatabaseReference;

  private TextView mToolbarNormalTitleTextView;
  private TextView mToolbarCenterTitleTextView;

  private EditText mQuestionEditTextView;
  private CountdownDialog mSuccessCountdownDialog;

  /**
   * The session is stored as a Parcelable extra, and onCreate reads it back with getParcelable
   * under the same key.
   */
  public static Intent newIntent(Context context, Session session) {
    Intent intent = new Intent(context, WriteQuestionActivity.class);
    intent.putExtra(EXTRA_SESSION, session);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_write_question);
    Bundle extras = getIntent().getExtras();

    mContext = this;
    mEvent = ConferenceApplication.getInstance().getEvent();
    mSession = extras.getParcelable(EXTRA_SESSION);
    mIsPostingQuestion = false;

    // Any failure while building the path, such as a missing event or session, is only printed,
    // and the screen still opens.
    try {
      mEventSessionQuestionsDatabaseReference = DatabaseTablesHelper
          .getEventSessionQuestionsDatabaseReference(
              ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
              mEvent.getEventId(), mSession.getSessionId());
    } catch (Exception e) {
      e.printStackTrace();
    }

    mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
    mToolbar.setNavigationOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onBackPressed();
          }
        });

    mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
    mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);

    setToolbarTitle("Write a Question", false);

    mQuestionEditTextView = (EditText) findViewById(R.id.edit_text_question);

    // Created once and shown only after a successful write; onCountdownFinish is this activity's
    // implementation of the dialog's callback interface.
    mSuccessCountdownDialog = CountdownDialog.newInstance("", "Question posted");
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    AnimationUtil.slideToRightTransition(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_write_question, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.item_post_question:
        Log.i(TAG, "User posted question");
        // The text is trimmed only for this check, so input made only of spaces counts as empty
        // and gets the toast instead. Both branches return true because the item was handled.
        if (!mQuestionEditTextView.getText().toString().trim().isEmpty()) {
          // Extra taps while a post is pending are ignored, so one question is not pushed twice.
          if (!mIsPostingQuestion) {
            mIsPostingQuestion = true;
            postQuestion();
          }
          result = true;
        } else {
          try {
            UiUtil.showToastMessage(mContext, "You need to input a question first before you can post");
          } catch (Exception e) {
            e.printStackTrace();
          }
          result = true;
        }
        break;
      default:
        Log.w(TAG, "No implementation yet for menu item: " + itemId);
        result = false;
        break;
    }
    return result;
  }

  private void postQuestion() {
    // The stored text is the raw input, including any leading or trailing whitespace.
    String question = mQuestionEditTextView.getText().toString();
    EventSessionQuestion eventSessionQuestion = new EventSessionQuestion();
    eventSessionQuestion.setQuestion(question);
    // askedBy records the uid of the signed-in Firebase user.
    eventSessionQuestion.setAskedBy(ConferenceApplication.getInstance().getFirebaseUser().getUid());
    Log.d(TAG, "Question post: " + eventSessionQuestion.toString());

    if (mEventSessionQuestionsDatabaseReference != null) {
      // push() creates a child with a new unique key, so each question becomes its own entry
      // instead of overwriting an earlier one; toMapPost supplies the map that is written.
      mEventSessionQuestionsDatabaseReference.push()
          .setValue(eventSessionQuestion.toMapPost(),
              new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                  // A null error means the server accepted the write.
                  if (databaseError == null) {
                    try {
                      mSuccessCountdownDialog
                          .show(getSupportFragmentManager(), mSuccessCountdownDialog.getTag());
                    } catch (IllegalStateException e) {
                      Log.e(TAG, "Error in showing success dialog", e);
                      mIsPostingQuestion = false;
                      if (mSuccessCountdownDialog != null && mSuccessCountdownDialog.isAdded()) {
                        mSuccessCountdownDialog.dismissAllowingStateLoss();
                      }
                      onCountdownFinish();
                    }
                    // Cleared after success as well, so the user can post again if the screen
                    // stays open.
                    mIsPostingQuestion = false;
                  } else {
                    Log.e(TAG, "Error posting question", databaseError.toException());
                    try {
                      UiUtil.showToastMessage(mContext, "Error posting question. Please try again later.");
                    } catch (Exception e1) {
                      e1.printStackTrace();
                    }
                    // Cleared after a failed write so the user can retry with the same text still
                    // in the field.
                    mIsPostingQuestion = false;
                  }
                }
              });
    }
  }

  /**
   * Exactly one of the two title views holds text afterwards, because the other is always set to
   * empty, so two titles never show at once.
   */
  public void setToolbarTitle(String title, boolean isCenter) {
    if (isCenter) {
      mToolbarCenterTitleTextView.setText(title);
      mToolbarNormalTitleTextView.setText("");
    } else {
      mToolbarNormalTitleTextView.setText(title);
      mToolbarCenterTitleTextView.setText("");
    }
  }

  @Override
  public void onCountdownFinish() {
    // Also called directly from the fallback path when the success dialog cannot be shown.
    onBackPressed();
  }
}
