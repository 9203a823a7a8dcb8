/*
 * Lets the signed-in user pick topic keywords for the current event and saves the picks to the
 * realtime database. onCreate reads the current user and event from the application singleton,
 * wires the toolbar, Skip and Next buttons, then fills the recycler list from the user's chosen
 * keywords through updateUi. Next turns the adapter's list into one update map and writes it under
 * the event and user; on success it stores the list on the user and opens the next setup screen.
 * Skip records a preference and opens the dashboard. The user, and the event for Next, must be set
 * in the application before this screen starts, since both are dereferenced without null checks.
 */
package com.dorvanor.conference.SPIGlobal.activities.welcome;

import android.app.ProgressDialog;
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

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.KeywordAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfileKeywordsSetupActivity extends AppCompatActivity {

    private static final String TAG = ProfileKeywordsSetupActivity.class.getSimpleName();

    private Context mContext;

    private DatabaseReference mDatabase;

    private Toolbar mToolbar;

    private Button mSkipButton;
    private Button mNextButton;

    private RecyclerView mTopicsRecyclerView;
    private KeywordAdapter mKeywordAdapter;

    /**
     * Keywords shown in the list, taken from the user's chosen keywords; also handed to the next
     * screen beside the list read back from the adapter.
     */
    private ArrayList<Keyword> mKeywords;

    private User mUser;
    private Event mEvent;
    private DatabaseReference mEventsDatabaseReference;

    private SwipeRefreshLayout mTopicsSwipeRefreshLayout;

    private ProgressDialog mUpdatingProfileProgressDialog;
    private ProgressDialog mRetrievingTopicsProgressDialog;

    private DatabaseReference mEventKeywordsDatabaseReference;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ProfileKeywordsSetupActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_topics_setup);

        mContext = this;

        mDatabase = FirebaseDatabase.getInstance().getReference();

        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(mContext,
                getString(R.string.prompt_updating_profile));

        mUser = ConferenceApplication.getInstance().getCurrentUser();
        mEvent = ConferenceApplication.getInstance().getEvent();
        mEventsDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(ConferenceApplication.getInstance()
                .getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mContext));
        mRetrievingTopicsProgressDialog = UiUtil.initializeProgressDialog(mContext,
                getString(R.string.label_retrieving_topics));

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back first, then applies the slide-right animation to match the backward
                // move.
                onBackPressed();
                AnimationUtil.slideToRightTransition((AppCompatActivity) mContext);
            }
        });

        mSkipButton = (Button) findViewById(R.id.button_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the skip flag before opening the dashboard; this activity is not
                // finished, so it stays on the back stack.
                ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);
                Intent intent = DashboardActivity.newIntent(mContext);
                startActivity(intent);
            }
        });

        mNextButton = (Button) findViewById(R.id.button_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list can hold unchecked entries as well, which is why the loop below tests
                // each one.
                final ArrayList<Keyword> checkedKeywords = mKeywordAdapter.getKeywords();

                boolean isKeywordChecked = false;

                // Checked keywords map to true and unchecked ones to null; updateChildren deletes
                // a child written as null, so one call both adds and clears. Example: A checked
                // and B unchecked gives {A: true, B: null}, which saves A and removes any stored
                // B.
                Map<String, Object> childUpdates = new HashMap<>();
                for (Keyword keyword : checkedKeywords) {
                    if (keyword.isChecked())
                        isKeywordChecked = true;

                    if (keyword.isChecked())
                        childUpdates.put(keyword.getKeywordId(), true);
                    else
                        childUpdates.put(keyword.getKeywordId(), null);
                }

                // Nothing is written when no keyword is checked; a toast is shown instead, so an
                // all-unchecked list never wipes the saved set.
                if (isKeywordChecked) {
                    mUpdatingProfileProgressDialog.show();

                    // Writes to event-user-keywords/<event id>/<auth uid>; this assumes a
                    // signed-in Firebase user, since getCurrentUser is dereferenced directly.
                    DatabaseReference eventUserKeyboardsDatabaseQuery = mDatabase
                            .child("event-user-keywords")
                            .child(mEvent.getEventId())
                            .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

                    eventUserKeyboardsDatabaseQuery.updateChildren(childUpdates,
                            new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                        DatabaseReference databaseReference) {
                                    // The callback runs once the write finishes. Dismissal is
                                    // wrapped so that an exception from it is only printed and the
                                    // following steps still run.
                                    if (databaseError == null) {
                                        try {
                                            mUpdatingProfileProgressDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        Log.d(TAG, "Updating of user keywords succeeded");

                                        // The whole adapter list is stored on the user, and the
                                        // user is put back into the application so later screens
                                        // read the updated copy.
                                        mUser.setChosenKeywords(checkedKeywords);

                                        ConferenceApplication.getInstance().setCurrentUser(mUser);

                                        Intent intent = ProfileChooseSelectedKeywordsSetupActivity
                                                .newIntent(mContext, checkedKeywords, mKeywords);
                                        startActivity(intent);
                                        AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                                    } else {
                                        try {
                                            mUpdatingProfileProgressDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        Log.e(TAG, "Updating of user keywords failed",
                                                databaseError.toException());
                                    }
                                }
                            });
                } else {
                    try {
                        UiUtil.showToastMessage(mContext, "No topics selected");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Read after the listeners are attached, which is fine because the Next listener only
        // reaches the adapter at click time. The keyword list must be non-null here, since
        // toString is called on it right away.
        mKeywords = mUser.getChosenKeywords();

        Log.d(TAG, "User chosen keywords: " + mKeywords.toString());

        mTopicsRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_topics);

        updateUi();
    }

    /**
     * Sets the layout manager and builds the adapter only on the first call; later calls reattach
     * the existing adapter so its checked states are kept.
     */
    private void updateUi() {
        if (mKeywordAdapter == null) {
            mTopicsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

            mKeywordAdapter = new KeywordAdapter(mContext, mKeywords, true);

            mTopicsRecyclerView.setAdapter(mKeywordAdapter);
        } else
            mTopicsRecyclerView.setAdapter(mKeywordAdapter);
    }
}
