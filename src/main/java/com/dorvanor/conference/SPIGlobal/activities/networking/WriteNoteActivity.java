/*
 * Lets the user write or edit a note about another participant and saves it in Firebase Realtime
 * Database under the signed-in user's favorites for the current event. Callers build the launch
 * intent with newIntent, and onCreate reads its "note" and "uid" extras and prefills the text box.
 * Tapping the post menu item validates the trimmed text, clears the box and calls sendPost. On
 * success the activity returns the note with RESULT_OK and finishes; on failure it restores the
 * text and allows another attempt. The isWritingPost flag is shared between the menu handler and
 * the write callbacks.
 */
package com.dorvanor.conference.SPIGlobal.activities.networking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import com.dorvanor.conference.SPIGlobal.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;

public class WriteNoteActivity extends AppCompatActivity {
    public static final String TAG = WriteNoteActivity.class.getSimpleName();
    private Context mContext;
    private TextView mToolbarNormalTitleTextView, mToolbarCenterTitleTextView;
    private EditText editTextNote;
    private Toolbar mToolbar;
    private ProgressBar progressBar;
    /**
     * True from a post tap until validation or the write fails, so repeated taps during a pending
     * write are ignored.
     */
    private boolean isWritingPost = false;
    /**
     * note starts as the prefilled text from the intent and is replaced by the trimmed text being
     * posted; uid is the child key written under the favorites reference.
     */
    private String note, uid;
    private DatabaseReference eventParticipantFavoritesDatabaseReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_note);
        mContext = this;
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);
        setToolbarTitle("Write a Note", false);

        // If any step of this lookup chain throws, the exception is only printed and the reference
        // stays null, so sendPost later takes its error branch instead of writing.
        try {
            eventParticipantFavoritesDatabaseReference = DatabaseTablesHelper.getEventParticpantFavoritesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        editTextNote = (EditText) findViewById(R.id.edit_text_note);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (getIntent() != null) {
            note = getIntent().getStringExtra("note");
            uid = getIntent().getStringExtra("uid");
        }
        // A missing or empty note extra leaves the box blank.
        if (note != null && note.length() > 0) {
            editTextNote.setText(note);
        }
    }

    /**
     * The extra keys must match the ones read in onCreate.
     */
    public static Intent newIntent(Context packageContext, String note, String uid) {
        Intent intent = new Intent(packageContext, WriteNoteActivity.class);
        intent.putExtra("note", note);
        intent.putExtra("uid", uid);
        return intent;
    }

    /**
     * Sets the toolbar title, either centered or in the normal position.
     */
    public void setToolbarTitle(String toolbarTitle, boolean isCentered) {
        if (isCentered) {
            mToolbarCenterTitleTextView.setText(toolbarTitle);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(toolbarTitle);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_write_note, menu);
        // Returning true makes the inflated menu, including the post item, visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            // respond to menu item selection
            case R.id.item_post_note:
                // Set before validation so repeated taps on the post item do nothing; it is
                // cleared when validation or the write fails.
                if (!isWritingPost) {
                    isWritingPost = true;
                    if (validationCheck()) {
                        // The text is read again and trimmed, so "  hi  " is posted as "hi"; the
                        // box is cleared before the write, and both failure paths put the text
                        // back.
                        note = editTextNote.getText().toString().trim();
                        editTextNote.setText("");
                        sendPost();
                    } else {
                        isWritingPost = false;
                        ToastUtil.makeToast(mContext, "Please input valid content");
                    }
                }
                // The tap counts as handled even when it was ignored because a post was already in
                // progress.
                retValue = true;
                break;

            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;

            // Returning false lets the framework handle any other menu item.
            default:
                int itemId = item.getItemId();
                Log.w(TAG, "No implementation yet for menu item: " + itemId);
                retValue = false;
        }
        return retValue;
    }

    private boolean validationCheck() {
        boolean isValid = true;
        String content = editTextNote.getText().toString().trim();
        // Because the text is trimmed first, input made only of whitespace fails here and shows
        // the inline error.
        if (content.length() <= 0) {
            isValid = false;
            editTextNote.setError("This field is required before posting");

        }
        return isValid;
    }

    //Send post to firebase
    private void sendPost() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // Null only when the lookup in onCreate failed.
        if (eventParticipantFavoritesDatabaseReference != null) {
            // Writes to <favorites reference>/<uid>/note, replacing any note already stored there;
            // the listeners below run when the write completes.
            eventParticipantFavoritesDatabaseReference.child(uid).child("note").setValue(note).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            ToastUtil.makeToast(mContext, "Successfully written note");

                        }
                    });

                    // The result carries the note under the key "notes", not "note", so the
                    // receiving code must read that key.
                    Intent intent = new Intent(mContext, ViewProfileActivity.class);
                    intent.putExtra("notes", note);
                    setResult(RESULT_OK, intent);
                    // setResult is called before finish so the calling screen receives the note;
                    // isWritingPost stays true, so no second post can start before the activity
                    // closes.
                    finish();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "Writing of note, failed", e);
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            // Puts back the text that was cleared before the write, so the user
                            // can retry without retyping.
                            editTextNote.setText(note);
                            isWritingPost = false;
                            ToastUtil.makeToast(mContext, "Error in sending note to server");
                        }
                    });
                }
            });
        } else {
            // This branch runs directly on the calling thread, which is the UI thread when reached
            // from the menu handler, so no runOnUiThread is used here.
            progressBar.setVisibility(View.GONE);
            editTextNote.setText(note);
            isWritingPost = false;
            ToastUtil.makeToast(mContext, "Error in sending note to server");
        }


    }


}
