/*
 * Lists the comments on a news feed post, each row showing the author's circular photo and name, a
 * relative time and the comment text. The adapter keeps its own list. setData, clearData and the
 * positional changeData post notifyDataSetChanged through the Activity's runOnUiThread, while the
 * other mutators notify directly on the calling thread. Updates matched by comment key keep the
 * author object already held, so an incoming comment without author details still renders with a
 * name and photo.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.DateFormatUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.NewsFeedComments;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedCommentsAdapter extends RecyclerView.Adapter<NewsFeedCommentsAdapter.NewsFeedCommentsViewHolder> {

    @SuppressWarnings("unused")
    private static final String TAG = NewsFeedCommentsAdapter.class.getSimpleName();

    private List<NewsFeedComments> data;
    private Context mContext;

    /**
     * The context must be an Activity; it is cast to one when refreshes are posted and is also
     * passed to the image loader.
     */
    public NewsFeedCommentsAdapter(Context context) {
        mContext = context;
        data = new ArrayList<>();
    }

    /**
     * Replaces the list with a copy, so the caller's list can change later without affecting the
     * rows.
     */
    public void setData(List<NewsFeedComments> data) {
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void changeData(NewsFeedComments newsFeedComments) {
        for (int i = 0; i < data.size(); i++) {
            // equals is called on the stored key, so each held comment needs a non-null comment
            // key; every match is replaced, not just the first.
            if (data.get(i).getCommentKey().equals(newsFeedComments.getCommentKey())) {
                // Moves the author from the held comment onto the incoming one before swapping it
                // in, so the row keeps showing the same author; any author the update carried is
                // overwritten.
                newsFeedComments.setCommentAuthorUser(data.get(i).getCommentAuthorUser());
                data.set(i, newsFeedComments);
                notifyItemChanged(i);
            }
        }
    }

    public void addData(List<NewsFeedComments> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(NewsFeedComments data) {
        this.data.add(data);
        notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * pos must be a valid index into the list, or ArrayList throws IndexOutOfBoundsException.
     */
    public void changeData(NewsFeedComments data, int pos) {
        this.data.set(pos, data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Rows after pos move up one index; notifyItemRemoved lets the list animate only that row out.
     */
    public void removeData(int pos) {
        data.remove(pos);
        notifyItemRemoved(pos);
    }

    public List<NewsFeedComments> getData() {
        return data;
    }

    @Override
    public NewsFeedCommentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_feed_comment, parent, false);
        return new NewsFeedCommentsViewHolder(root);
    }

    @Override
    public void onBindViewHolder(NewsFeedCommentsViewHolder holder, int position) {
        NewsFeedComments newsFeedComments = data.get(position);
        holder.bindViewHolderItems(newsFeedComments);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class NewsFeedCommentsViewHolder extends RecyclerView.ViewHolder {
        private TextView mProfileUserName;
        private TextView mPostTimestamp;
        private TextView mPostContent;
        private ImageView mImageView;

        NewsFeedCommentsViewHolder(View root) {
            super(root);
            mProfileUserName = (TextView) root.findViewById(R.id.textview_comment_username);
            mPostTimestamp = (TextView) root.findViewById(R.id.textview_comment_timestamp);
            mPostContent = (TextView) root.findViewById(R.id.textview_comment_content);
            mImageView = (ImageView) root.findViewById(R.id.image_person_profile_photo);
        }

        void bindViewHolderItems(NewsFeedComments newsFeedPosts) {
            // A photo is loaded only when there is both an author and an image URL; otherwise the
            // placeholder is set explicitly, so a recycled row does not keep another author's
            // picture.
            if (newsFeedPosts.getCommentAuthorUser() != null &&
                    newsFeedPosts.getCommentAuthorUser().getImageUrl() != null) {

                UiUtil.loadImageCircle(mContext,
                        newsFeedPosts.getCommentAuthorUser().getImageUrl(),
                        R.drawable.img_placeholder_profile_photo_large,
                        mImageView,
                        newsFeedPosts.getCommentAuthorUser().getImageOrientation());
            } else {
                mImageView.setImageResource(R.drawable.img_placeholder_profile_photo_large);
            }

            // The name is written when an author is attached, and cleared otherwise.
            if (newsFeedPosts.getCommentAuthorUser() != null) {
                String name = newsFeedPosts.getCommentAuthorUser().getFirstName() + " " + newsFeedPosts.getCommentAuthorUser().getLastName();
                // Runs of tabs, newlines or carriage returns collapse to one space, keeping a
                // multi-line name on a single line.
                mProfileUserName.setText(name.replaceAll("[\\t\\n\\r]+", " "));
            } else {
                mProfileUserName.setText("");
            }

            // The comment's stored timestamp is handed to DateFormatUtil.timeSinceSeconds, whose
            // result is the text shown; the comment body is set as it is.
            mPostTimestamp.setText(DateFormatUtil.timeSinceSeconds(newsFeedPosts.getCommentTimestamp()));
            mPostContent.setText(newsFeedPosts.getComment());
        }
    }
}
