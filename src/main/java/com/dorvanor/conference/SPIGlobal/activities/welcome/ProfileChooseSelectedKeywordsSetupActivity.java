/*
 * Shows the keywords a user checked during welcome setup as a list, and lets the user open one
 * keyword's sessions or leave for the dashboard. newIntent keeps only the checked keywords and
 * packs them, together with the full keyword list, into the launching Intent. onCreate unpacks
 * both lists under the same extra keys, wires the toolbar and buttons, then calls updateUi to bind
 * the list. Tapping a keyword passes it, with the full list, to ProfileSessionsSetupActivity,
 * while Skip stores a preference and opens the dashboard.
 */
package com.dorvanor.conference.SPIGlobal.activities.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.KeywordAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.models.Keyword;

import java.util.ArrayList;

public class ProfileChooseSelectedKeywordsSetupActivity extends AppCompatActivity {

    private static final String TAG = ProfileChooseSelectedKeywordsSetupActivity.class.getSimpleName();

    /**
     * newIntent writes both extra keys and onCreate reads them, so renaming one key means changing
     * it in both places.
     */
    public static final String EXTRA_CHOSEN_KEYWORDS = ConferenceApplication.class.getPackage() + ".chosenKeywords";
    public static final String EXTRA_KEYWORDS = ConferenceApplication.class.getPackage() + ".keywords";

    private Context mContext;
    private Toolbar mToolbar;

    private Button mNextButton;
    private Button mSkipButton;

    private KeywordAdapter mSelectedTopicsAdapter;

    private ArrayList<Keyword> mTopicsChosen;
    private ArrayList<Keyword> mKeywords;

    private RecyclerView mSessionsRecyclerView;

    /**
     * Only keywords whose isChecked() is true are passed on: three selected keywords with two
     * checked give a two-item chosen list, while keywordsMasterList is passed whole. An empty
     * selection gives an empty chosen list, not null.
     */
    public static Intent newIntent(Context context, ArrayList<Keyword> keywordsSelected, ArrayList<Keyword> keywordsMasterList) {

        Intent intent = new Intent(context, ProfileChooseSelectedKeywordsSetupActivity.class);
        ArrayList<Keyword> checkedKeywords = new ArrayList<>();

        for (Keyword keyword : keywordsSelected) {
            if (keyword.isChecked()) {
                checkedKeywords.add(keyword);
            }
        }

        intent.putExtra(EXTRA_CHOSEN_KEYWORDS, checkedKeywords);
        intent.putExtra(EXTRA_KEYWORDS, keywordsMasterList);

        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_choose_selected_topics_setup);

        // The activity expects to be started through newIntent: with no extras, or with the chosen
        // list missing, the reads or the log below throw a NullPointerException.
        Bundle extras = getIntent().getExtras();

        mTopicsChosen = extras.getParcelableArrayList(EXTRA_CHOSEN_KEYWORDS);
        mKeywords = extras.getParcelableArrayList(EXTRA_KEYWORDS);

        Log.d(TAG, "Chosen topics: " + mTopicsChosen.toString());

        // mContext must be set before the toolbar and listeners use it, since they cast it back to
        // AppCompatActivity.
        mContext = this;

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is pressed first, then the slide-to-right transition is applied to the
                // closing screen.
                onBackPressed();
                AnimationUtil.slideToRightTransition((AppCompatActivity) mContext);
            }
        });

        mSkipButton = (Button) findViewById(R.id.button_skip);

        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip stores the skip-welcome preference before opening the dashboard, so the
                // choice is saved even though this activity is not finished here.
                ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);

                Intent intent = DashboardActivity.newIntent(mContext);
                startActivity(intent);
            }
        });

        mNextButton = (Button) findViewById(R.id.button_next);
        // The button is hidden from the start and never shown in this class, so its listener runs
        // only if its visibility is changed elsewhere.
        mNextButton.setVisibility(View.GONE);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DashboardActivity.newIntent(mContext);
                startActivity(intent);
            }
        });

        mSessionsRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_sessions);

        updateUi();
    }

    private void updateUi() {
        // The adapter and layout manager are built only on the first call; later calls reattach
        // the same adapter, which keeps its list and click callback.
        if (mSelectedTopicsAdapter == null) {
            mSessionsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            mSelectedTopicsAdapter = new KeywordAdapter(mContext, mTopicsChosen, false, new KeywordAdapter.OnKeywordClickedCallbacks() {
                @Override
                public void onKeywordClicked(Keyword topic) {
                    // The tapped keyword is sent with the full master list so the next screen can
                    // list that keyword's sessions.
                    Intent intent = ProfileSessionsSetupActivity.newIntent(mContext, topic, mKeywords);
                    startActivity(intent);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                }
            });

            mSessionsRecyclerView.setAdapter(mSelectedTopicsAdapter);
        }
        else {
            mSessionsRecyclerView.setAdapter(mSelectedTopicsAdapter);
        }
    }
}
