// Stand-in for the Twitter Kit's CompactTweetView (the real kit is not served): shows a tweet's author and text.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

/**
 * Shows only the author's name, handle and the text; styleResId is ignored and no tweet actions
 * are drawn.
 */
public class CompactTweetView extends LinearLayout {
    private final TextView author;
    private final TextView text;
    private boolean tweetActionsEnabled;

    public CompactTweetView(Context context, Tweet tweet, int styleResId) {
        super(context);
        setOrientation(VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        author = new TextView(context);
        author.setTypeface(Typeface.DEFAULT_BOLD);
        text = new TextView(context);
        addView(author);
        addView(text);
        setTweet(tweet);
    }

    public void setTweet(Tweet tweet) {
        author.setText(tweet.user == null ? "" : tweet.user.name + " @" + tweet.user.screenName);
        text.setText(tweet.text);
    }

    public void setTweetActionsEnabled(boolean enabled) {
        tweetActionsEnabled = enabled;
    }
}
