/*
 * Shows which social account is linked and lets the user ask for it to be unlinked. The caller
 * passes a code in the "social_code" extra, and onCreate picks the matching branch, which sets the
 * toolbar title, the "Connected as" text and a listener on the button. Pressing unlink returns
 * RESULT_OK with an intent whose "unlink" extra carries the same code, then finishes. This
 * activity changes nothing itself; it only reports the choice. A missing or unknown code matches
 * no branch, which leaves the screen untitled and the button without a listener.
 */
package com.dorvanor.conference.SPIGlobal.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.info.EditProfileActivity;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.models.User;

public class UnlinkSocialMediaActivity extends AppCompatActivity {

    // Social Media
    public static final int FB_LINK = 0;
    /**
     * The codes 0 to 3 are both the values expected in "social_code" and the values sent back in
     * "unlink", so the caller must use the same numbers.
     */
    public static final int TWITTER_LINK = 1;
    public static final int LINKED_IN_LINK = 2;
    public static final int INSTAGRAM_IN_LINK = 3;

    private User mUser;
    /**
     * Built once in onCreate; it names EditProfileActivity but is only handed to setResult here
     * and is never started.
     */
    private Intent intent;

    private Context mContext;

    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;

    private TextView textViewConnectionContent;
    private Button unlinkButton;


    /**
     * Stays -1 when the extra is absent, a value that none of the switch cases match.
     */
    private int chosenSocialAccount = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlink_social_media);

        mContext = this;

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);
        unlinkButton = (Button) findViewById(R.id.button_unlink);
        textViewConnectionContent = (TextView) findViewById(R.id.textview_connection_message);

        mUser = ConferenceApplication.getInstance().getCurrentUser();

        // Built once and shared by the Facebook and LinkedIn branches, which show the user's own
        // name; the Twitter and Instagram branches show the account handles instead.
        String name = mUser.getFirstName() + " " + mUser.getLastName();

        chosenSocialAccount = getIntent().getIntExtra("social_code", -1);

        intent = new Intent(mContext, EditProfileActivity.class);

        switch (chosenSocialAccount) {
            case FB_LINK:

                setToolbarTitle(getString(R.string.label_facebook), false);
                // Collapses each run of tabs, carriage returns or newlines into one space. For
                // example, first name "Ann\r\n" and last name "Lee" give "Ann\r\n Lee", which is
                // shown as "Ann  Lee" on one line.
                textViewConnectionContent.setText("Connected as " + name.replaceAll("[\\t\\n\\r]+", " "));
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intent.putExtra("unlink", FB_LINK);
                            // Calling finish directly, rather than going through onBackPressed,
                            // skips the slide-to-right transition used on the back path.
                            setResult(RESULT_OK, intent);
                            finish();
                    }
                });
                break;

            case TWITTER_LINK:
                textViewConnectionContent.setText("Connected as " + mUser.getTwitterScreenName());
                setToolbarTitle(getString(R.string.label_twitter), false);
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intent.putExtra("unlink", TWITTER_LINK);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;

            case LINKED_IN_LINK:
                textViewConnectionContent.setText("Connected as " + name.replaceAll("[\\t\\n\\r]+", " "));
                setToolbarTitle(getString(R.string.label_linkedin), false);
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intent.putExtra("unlink", LINKED_IN_LINK);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;

            case INSTAGRAM_IN_LINK:
                textViewConnectionContent.setText("Connected as " + mUser.getInstagramUsername());
                setToolbarTitle(getString(R.string.label_instagram), false);
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intent.putExtra("unlink", INSTAGRAM_IN_LINK);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The system back key and the toolbar arrow both come through here, so each gets the
        // slide-to-right transition after the activity is popped.
        AnimationUtil.slideToRightTransition(this);
    }


    /**
     * Writes the title into one of the two toolbar text views and empties the other, so only one
     * title shows at a time; every call in this class passes false and uses the normal position.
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

}
