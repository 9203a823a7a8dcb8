/*
 * Shows Facebook posts in a RecyclerView, one item_facebook_posts row per FacebookPosts entry.
 * Callers replace, append, clear or remove entries through the data methods, and each one notifies
 * the adapter so the rows are rebound. onBindViewHolder picks which text to show and turns the
 * post's creation time into a relative label through DateFormatUtil.timeSince. The ViewHolder
 * caches the two TextViews so that binding does not look them up again.
 */
package com.dorvanor.conference.SPIGlobal.adapters.socialmedia;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.DateFormatUtil;
import com.dorvanor.conference.SPIGlobal.socialmediamodels.FacebookPosts;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class FacebookPostsAdapter extends RecyclerView.Adapter<FacebookPostsAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private Context mContext;
    private ProgressDialog progressDialog;

    /**
     * Package-visible backing list. getData returns this same instance, so edits made through it
     * change the rows without any notify call.
     */
    List<FacebookPosts> data;

    public FacebookPostsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        data = new ArrayList<>();

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public void setData(List<FacebookPosts> data) {
        // Copies the argument so later changes to the caller's list do not reach the adapter; a
        // null argument throws here.
        this.data = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void addData(List<FacebookPosts> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(FacebookPosts data) {
        this.data.add(data);
        notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    public void removeData(int pos) {
        data.remove(pos);
        // Only the removed row is notified, so the rows after it shift without a full rebind. A
        // pos outside 0..size-1 throws from ArrayList.remove.
        notifyItemRemoved(pos);
    }

    public List<FacebookPosts> getData() {
        return data;
    }

    @Override
    public FacebookPostsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_facebook_posts, parent, false);
        FacebookPostsAdapter.ViewHolder viewHolder = new FacebookPostsAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final FacebookPostsAdapter.ViewHolder holder, final int position) {

        final FacebookPosts post = data.get(position);

        // Uses the message first, then the story, then a fixed text, so a post with an empty
        // message but a story still shows the story.
        if (post.getPostMessage().length() > 0) {
            holder.textViewMessage.setText(post.getPostMessage());
        } else if (post.getPostStory().length() > 0) {
            holder.textViewMessage.setText(post.getPostStory());
        } else {
            holder.textViewMessage.setText("No Post Message Found");
        }

        // X accepts an offset such as Z or +0000 after the seconds; a createdTime that does not
        // match this pattern makes parse throw DateTimeParseException during binding.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX");
        ZonedDateTime offsetDateTime = ZonedDateTime.parse(post.getCreatedTime(), formatter);

        holder.textViewTimestamp.setText(DateFormatUtil.timeSince(offsetDateTime));
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textViewMessage;
        TextView textViewTimestamp;

        public ViewHolder(View itemView) {
            super(itemView);

            textViewMessage = (TextView) itemView.findViewById(R.id.textview_message);
            textViewTimestamp = (TextView) itemView.findViewById(R.id.textview_timestamp);
        }

    }

}
