/*
 * Shows tweets from the Twitter SDK in a RecyclerView. When a row is bound, it builds a
 * CompactTweetView for that Tweet and places it in the row's tweet_view LinearLayout. setData
 * copies the given list, the add methods append in place, and each data method notifies the
 * RecyclerView. Tweet actions are turned off, so rows show the tweet without the SDK's action
 * buttons.
 */
package com.dorvanor.conference.SPIGlobal.adapters.socialmedia;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CompactTweetView;

import java.util.ArrayList;
import java.util.List;

public class TwitterPostsAdapter extends RecyclerView.Adapter<TwitterPostsAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private Context mContext;
    private ProgressDialog progressDialog;

    /**
     * getData hands out this instance itself, so a caller that changes it through that reference
     * must call a notify method itself.
     */
    List<Tweet> data;

    public TwitterPostsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        data = new ArrayList<>();

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public void setData(List<Tweet> data) {
        // Copying keeps the caller's list separate; passing null throws.
        this.data = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void addData(List<Tweet> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(Tweet data) {
        this.data.add(data);
        notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    public void removeData(int pos) {
        // An index outside the list throws IndexOutOfBoundsException, and only that position is
        // notified.
        data.remove(pos);
        notifyItemRemoved(pos);
    }

    public List<Tweet> getData() {
        return data;
    }

    @Override
    public TwitterPostsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_twitter_posts, parent, false);
        TwitterPostsAdapter.ViewHolder viewHolder = new TwitterPostsAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final TwitterPostsAdapter.ViewHolder holder, final int position) {

        final Tweet post = data.get(position);
        // A new view is built on every bind instead of being reused, using the SDK's light tweet
        // style.
        CompactTweetView tweetViewUi = new CompactTweetView(mContext, post, R.style.tw__TweetLightStyle);
        tweetViewUi.setTweetActionsEnabled(false);

        // a recycled holder still shows the previous tweet
        holder.tweetView.removeAllViews();
        holder.tweetView.addView(tweetViewUi);

    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout tweetView;
        ImageView imageViewTwitterImage;
        TextView textViewMessage;
        TextView textViewTimestamp;
        TextView textViewUser;

        public ViewHolder(View itemView) {
            super(itemView);

            // Only the container is looked up; the tweet content comes entirely from the
            // CompactTweetView added at bind time.
            tweetView = (LinearLayout) itemView.findViewById(R.id.tweet_view);
        }

    }

}
