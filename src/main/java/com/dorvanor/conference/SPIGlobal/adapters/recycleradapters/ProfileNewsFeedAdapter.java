/*
 * Shows one event's news feed posts in a RecyclerView, with the author name, a relative timestamp,
 * text, an optional photo, the like state and the like count for each post. The adapter owns an
 * in-memory list that callers replace, append to, update by key or position, or trim, and each
 * change is followed by a RecyclerView notification. Each row's holder binds one post and handles
 * taps: Like flips the state at once and writes to the event's likes node, while Comment opens
 * WriteCommentActivity for a result. Several methods cast the context to Activity, so the adapter
 * must be built with an Activity.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DateFormatUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.NewsFeedPosts;

import java.util.ArrayList;
import java.util.List;

public class ProfileNewsFeedAdapter extends RecyclerView.Adapter<ProfileNewsFeedAdapter.NewsFeedPostViewHolder> {
    private static final String TAG = ProfileNewsFeedAdapter.class.getSimpleName();
    private Context mContext;
    private List<NewsFeedPosts> data;
    /**
     * Resolved once from the event current at construction, so the adapter keeps writing to that
     * event's likes. Likes are stored at child(post key).child(user uid).
     */
    private DatabaseReference eventLikesDatabaseReference;

    public ProfileNewsFeedAdapter(Context context) {
        mContext = context;
        data = new ArrayList<>();
        // Needs ConferenceApplication to hold an event already, because getEvent() is dereferenced
        // here.
        eventLikesDatabaseReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId());
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter. The
     * notification is posted through the Activity's UI thread, so this can be called from a
     * background callback.
     */
    public void setData(List<NewsFeedPosts> data) {
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Every entry with a matching key is replaced, since the loop does not stop at the first
     * match. The author, the liked flag and a non-null image URI are carried over from the old
     * entry, so the new object keeps values that were attached to it locally. Unlike setData, it
     * notifies on the calling thread.
     */
    public void changeData(NewsFeedPosts newsFeedPosts) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                newsFeedPosts.setAuthorUser(data.get(i).getAuthorUser());
                newsFeedPosts.setLiked(data.get(i).getLiked());
                // The old image URI is kept only when it exists. If the old one is null, the
                // incoming post's URI stays as it came.
                if (data.get(i).getImageUri() != null) {
                    newsFeedPosts.setImageUri(data.get(i).getImageUri());
                }

                data.set(i, newsFeedPosts);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Appends to the adapter's own list and redraws every row, on the calling thread.
     */
    public void addData(List<NewsFeedPosts> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(NewsFeedPosts data) {
        this.data.add(data);
        notifyDataSetChanged();
    }

    /**
     * Empties the same list object that getData returns, so a list a caller holds from getData is
     * emptied too.
     */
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
     * Replaces the entry outright and carries no fields over, unlike the key-based overload. pos
     * must be within 0 to size-1.
     */
    public void changeData(NewsFeedPosts data, int pos) {
        this.data.set(pos, data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * pos must be a valid index, because remove throws otherwise.
     */
    public void removeData(int pos) {
        data.remove(pos);
        notifyItemRemoved(pos);
    }

    /**
     * Removes only the first entry whose key matches. The break stops the scan after removal,
     * because the indices after i have shifted down by one.
     */
    public void removeData(NewsFeedPosts newsFeedPosts) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                data.remove(i);
                notifyItemRemoved(i);
                break;
            }

        }
    }

    /**
     * Returns the live list, not a copy. Changes made through it reach the adapter without any
     * notification.
     */
    public List<NewsFeedPosts> getData() {
        return data;
    }

    @Override
    public NewsFeedPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_feed_posts, parent, false);
        return new NewsFeedPostViewHolder(root);
    }

    @Override
    public void onBindViewHolder(NewsFeedPostViewHolder holder, int position) {
        NewsFeedPosts newsFeedPosts = data.get(position);
        holder.bindViewHolderItems(newsFeedPosts);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holders are recycled across positions, so every bind sets each view's visibility, text and
     * listener again rather than relying on earlier state.
     */
    class NewsFeedPostViewHolder extends RecyclerView.ViewHolder {
        private ImageView mProfilePhoto;
        private TextView mProfileUserName;
        private TextView mPostTimestamp;
        private TextView mPostContent;
        private ImageView mImageViewContent;
        private TextView mLikeButton;
        private TextView mCommentButton;
        private TextView mLikes;
        private LinearLayout layoutPostMain;

        NewsFeedPostViewHolder(View root) {
            super(root);

            mProfilePhoto = (ImageView) root.findViewById(R.id.image_person_profile_photo);
            mProfileUserName = (TextView) root.findViewById(R.id.textview_post_user_name);
            mPostTimestamp = (TextView) root.findViewById(R.id.textview_post_timestamp);
            mPostContent = (TextView) root.findViewById(R.id.textview_post_message);
            mImageViewContent = (ImageView) root.findViewById(R.id.image_post_photo);
            mLikeButton = (TextView) root.findViewById(R.id.textview_post_like_button);
            mCommentButton = (TextView) root.findViewById(R.id.textview_comment_button);
            mLikes = (TextView) root.findViewById(R.id.textview_post_likes);
            layoutPostMain = (LinearLayout) root.findViewById(R.id.layout_post_main);
        }

        void bindViewHolderItems(final NewsFeedPosts newsFeedPosts) {

            // A flagged post still counts in getItemCount. Only its main layout collapses, and the
            // VISIBLE branch restores a recycled view that last showed a flagged post.
            if (newsFeedPosts.getFlagged()) {
                layoutPostMain.setVisibility(View.GONE);
            } else {
                layoutPostMain.setVisibility(View.VISIBLE);
            }

            if (newsFeedPosts.getAuthorUser() != null) {
                String name = newsFeedPosts.getAuthorUser().getFirstName() + " " + newsFeedPosts.getAuthorUser().getLastName();
                // Runs of tabs and line breaks become one space. For first name "Ann\r\n" and last
                // name "Lee", the string "Ann\r\n Lee" becomes "Ann  Lee".
                mProfileUserName.setText(name.replaceAll("[\\t\\n\\r]+", " "));
            } else {
                mProfileUserName.setText("");
            }

            mPostTimestamp.setText(DateFormatUtil.timeSinceSeconds(newsFeedPosts.getTimestamp()));

            mPostContent.setText(newsFeedPosts.getContent());

            // The listener is set on each bind, so a tap toggles the post bound at that moment
            // rather than one from an earlier bind.
            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    likeCommentFunction(newsFeedPosts);
                }
            });

            // We need to check if the logged in user has liked this or not. The following receives a true
            // incase he has already liked it.
            if (newsFeedPosts.getLiked()) {
                mLikeButton.setText("Liked");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
            } else {
                mLikeButton.setText("Like");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
            }

            // The hosting Activity receives the result under request code 102.
            mCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity) mContext).startActivityForResult(WriteCommentActivity.newIntent(mContext, newsFeedPosts),
                            102);
                }
            });

            // Shows the count as stored on the post, for example 0 gives "0 likes".
            // likeCommentFunction changes this text but never changes the stored count.
            mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");

            // Falls back to the placeholder when there is no author or no image URL, so a recycled
            // row never shows another person's photo.
            if (newsFeedPosts.getAuthorUser() != null && newsFeedPosts.getAuthorUser().getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext, newsFeedPosts.getAuthorUser().getImageUrl(),
                        R.drawable.img_placeholder_profile_photo_large, mProfilePhoto,
                        newsFeedPosts.getAuthorUser().getImageOrientation());
            } else {
                mProfilePhoto.setImageResource(R.drawable.img_placeholder_profile_photo_large);
            }

            // The photo view is hidden when there is no URI and shown again otherwise, which keeps
            // recycled rows consistent.
            if (newsFeedPosts.getImageUri() != null) {
                mImageViewContent.setVisibility(View.VISIBLE);
                UiUtil.loadImageNewsFeedPost(mContext, newsFeedPosts.getImageUri(),
                        R.drawable.img_placeholder_post, mImageViewContent,
                        newsFeedPosts.getOrientation());
            } else {
                mImageViewContent.setVisibility(View.GONE);
            }
        }

        /**
         * The UI and the liked flag change before the database write. On failure, the button
         * text, colour and liked flag are set back.
         */
        void likeCommentFunction(final NewsFeedPosts newsFeedPosts) {
            if (newsFeedPosts.getLiked()) {
                mLikeButton.setText("Like");
                // The test uses the count after the user's own like is removed. With 1 total like,
                // 1 - 1 = 0, so the row asks the user to be first; with 3, it reads "Loading
                // likes".
                if (newsFeedPosts.getTotalLikes() - 1 > 0) {
                    mLikes.setVisibility(View.VISIBLE);
                    mLikes.setText("Loading likes");
                } else {
                    mLikes.setText("Be the first to like this post!");
                }
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
                newsFeedPosts.setLiked(false);
                // Setting null deletes the user's entry under this post in Firebase Realtime
                // Database.
                eventLikesDatabaseReference.child(newsFeedPosts.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(null).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        mLikeButton.setText("Liked");
                        mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
                        newsFeedPosts.setLiked(true);
                        ToastUtil.makeToast(mContext, "Sorry, an error occurred during unliking the post");
                    }
                });
            } else {
                mLikeButton.setText("Liked");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
                newsFeedPosts.setLiked(true);
                // This test holds for any count of zero or more. For example, 0 + 1 = 1 gives
                // "Loading likes", so the other branch runs only when the stored count is below
                // -1.
                if (newsFeedPosts.getTotalLikes() + 1 > 0) {
                    mLikes.setVisibility(View.VISIBLE);
                    mLikes.setText("Loading likes");
                } else {
                    mLikes.setText("Be the first to like this post!");
                }
                // Stores true under the user's uid for this post. The failure listener below puts
                // the button and flag back to unliked.
                eventLikesDatabaseReference.child(newsFeedPosts.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(true).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        mLikeButton.setText("Like");
                        mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
                        newsFeedPosts.setLiked(false);
                        ToastUtil.makeToast(mContext, "Sorry, an error occurred during liking the post");
                    }
                });
            }
        }
    }
}
