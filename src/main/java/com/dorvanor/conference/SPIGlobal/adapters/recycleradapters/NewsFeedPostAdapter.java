/*
 * Shows news feed posts in a RecyclerView and handles likes, comments, sharing and profile taps
 * for each row. The adapter keeps its own list of posts. The list-changing methods update that
 * list and then notify the RecyclerView. onBindViewHolder passes each post to the view holder,
 * which fills the row and attaches click handlers that capture that post. A like writes to or
 * deletes from the event's likes node in Firebase, which the constructor resolves once. The
 * context is cast to Activity in several places, so it must be an Activity. A share tap uses both
 * permission helpers, so they must be set before any share button can be tapped.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.dorvanor.conference.SPIGlobal.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DateFormatUtil;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.NewsFeedPosts;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedPostAdapter extends RecyclerView.Adapter<NewsFeedPostAdapter.NewsFeedPostViewHolder> {

    private static final String TAG = NewsFeedPostAdapter.class.getSimpleName();

    /**
     * Used to inflate nothing itself, but it is cast to Activity for runOnUiThread and
     * startActivityForResult, and is used for toasts, colours and image loading.
     */
    private Context mContext;

    /**
     * Checked only inside the share click handler, together with the read helper. Both must be
     * granted before anything is shared.
     */
    private PermissionUtil permissionUtilWrite;
    private PermissionUtil permissionUtilRead;
    /**
     * Points at the current event's post likes. Each like is stored at child(postKey).child(uid),
     * so every user has at most one entry per post.
     */
    private DatabaseReference eventLikesDatabaseReference;

    /**
     * Returned as-is by getData, so changes a caller makes to that list bypass the adapter's
     * notifications.
     */
    private List<NewsFeedPosts> data;

    public PermissionUtil getPermissionUtilWrite() {
        return permissionUtilWrite;
    }

    public void setPermissionUtilWrite(PermissionUtil permissionUtilWrite) {
        this.permissionUtilWrite = permissionUtilWrite;
    }

    public PermissionUtil getPermissionUtilRead() {
        return permissionUtilRead;
    }

    public void setPermissionUtilRead(PermissionUtil permissionUtilRead) {
        this.permissionUtilRead = permissionUtilRead;
    }

    public NewsFeedPostAdapter(Context context) {
        this.mContext = context;
        this.data = new ArrayList<>();
        // Needs ConferenceApplication to already have an event when the adapter is built, because
        // the event id is read only here.
        this.eventLikesDatabaseReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId());
    }

    //region<------------------------------ Adapter functions ---------------------------->

    public void setData(final List<NewsFeedPosts> data) {
        // A shallow copy keeps later changes to the caller's list out of the adapter. The notify
        // is posted to the UI thread so setData can be called from a background callback.
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Matches by news feed key and does not stop at the first match. The incoming post takes the
     * author user, the liked flag and, when the old entry has one, the image URI from the entry it
     * replaces. The database update does not carry these, so without this the row would lose its
     * name, photo and like state.
     */
    public void changeData(NewsFeedPosts newsFeedPosts) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())){
                newsFeedPosts.setAuthorUser(data.get(i).getAuthorUser());
                newsFeedPosts.setLiked(data.get(i).getLiked());
                if (data.get(i).getImageUri() != null){
                    newsFeedPosts.setImageUri(data.get(i).getImageUri());
                }
                data.set(i, newsFeedPosts);
                // Notifies only the changed position, and directly on the calling thread.
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Notifies directly, so unlike setData this must already run on the UI thread.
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
     * The list is emptied at once, but the notify is posted, so the RecyclerView may briefly hold
     * positions the list no longer has.
     */
    public void clearData() {
        this.data.clear();
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * List.set throws when pos is outside 0..size-1. The whole list is redrawn rather than only
     * this item.
     */
    public void changeData(NewsFeedPosts data, int pos) {
        this.data.set(pos,data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }


    public void removeData(int pos) {
        data.remove(pos);
        notifyItemRemoved(pos);
    }

    /**
     * Stops at the first post with the same key and notifies only that position. Nothing happens
     * when no key matches.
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

    public List<NewsFeedPosts> getData() {
        return data;
    }

    //endregion

    @Override
    public NewsFeedPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_feed_posts, parent, false);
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



    class NewsFeedPostViewHolder extends RecyclerView.ViewHolder {

        private ImageView mProfilePhoto;
        private TextView mPostTimestamp;
        private TextView mProfileUserName;
        private TextView mPostContent;

        private ImageView mImageViewContent;
        private TextView mLikeButton;
        private TextView mCommentButton;
        private TextView mLikes;

        private LinearLayout layoutPostMain;
        private ImageView imageViewShare;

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
            imageViewShare = (ImageView) root.findViewById(R.id.image_news_feed_share);
        }

        void bindViewHolderItems(final NewsFeedPosts newsFeedPosts) {

            // Each branch sets the visibility of both the image and the share button, so a
            // recycled row never keeps the previous post's photo state.
            if (newsFeedPosts.getImageUri() != null) {
                mImageViewContent.setVisibility(View.VISIBLE);
                imageViewShare.setVisibility(View.VISIBLE);
                UiUtil.loadImageNewsFeedPost(mContext, newsFeedPosts.getImageUri(), R.drawable.img_placeholder_post,
                        mImageViewContent, newsFeedPosts.getOrientation());
                imageViewShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When either permission is missing the tap does nothing, and no request
                        // or message is shown.
                        if (permissionUtilRead.isPermissionGranted() &&
                                permissionUtilWrite.isPermissionGranted()) {
                            // The image is shared as the bitmap currently displayed, taken from
                            // the drawing cache and turned into a URI by UiUtil. The cache is
                            // destroyed after the chooser starts.
                            mImageViewContent.buildDrawingCache();
                            Uri imageUri = UiUtil.getImageUri(mContext, mImageViewContent.getDrawingCache());
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "#DigiconDX");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            shareIntent.setType("image/*");
                            // Lets the app picked in the chooser read the image URI.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            mContext.startActivity(Intent.createChooser(
                                    shareIntent, "Share via"));
                            mImageViewContent.destroyDrawingCache();
                        }
                    }
                });
            } else {
                imageViewShare.setVisibility(View.GONE);
                mImageViewContent.setVisibility(View.GONE);
            }

            // A flagged post stays visible only to its author. For example, a flagged post whose
            // authorKey equals the signed-in uid is shown, while anyone else, or a session with no
            // application instance or user, gets the layout hidden.
            if (newsFeedPosts.getFlagged()) {
                if (ConferenceApplication.getInstance() != null &&
                        ConferenceApplication.getInstance().getFirebaseUser() != null) {
                    if (newsFeedPosts.getAuthorKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                        layoutPostMain.setVisibility(View.VISIBLE);
                    } else {
                        layoutPostMain.setVisibility(View.GONE);
                    }
                } else {
                    layoutPostMain.setVisibility(View.GONE);
                }
            } else {
                layoutPostMain.setVisibility(View.VISIBLE);
            }

            // A photo still loading for the row's previous post would land over this one's.
            ConferenceApplication.sPicasso.cancelRequest(mProfilePhoto);
            if (newsFeedPosts.getAuthorUser() != null) {
                // Joins first and last name with a space, then turns each run of tabs or line
                // breaks into one space. For example, first "Mary\tJo" and last "Lee" gives "Mary
                // Jo Lee".
                String name = newsFeedPosts.getAuthorUser().getFirstName() + " " +
                        newsFeedPosts.getAuthorUser().getLastName();
                mProfileUserName.setText(name.replaceAll("[\\t\\n\\r]+", " "));
                if (newsFeedPosts.getAuthorUser().getImageUrl() != null) {
                    UiUtil.loadImageCircle(mContext,
                            newsFeedPosts.getAuthorUser().getImageUrl(),
                            R.drawable.img_placeholder_profile_photo_large, mProfilePhoto,
                            (newsFeedPosts.getAuthorUser().getImageOrientation()));
                } else {
                    // The placeholder is set explicitly so a recycled row does not show the
                    // previous author's photo.
                    mProfilePhoto.setImageResource(R.drawable.img_placeholder_profile_photo_large);
                }
            } else {
                // A post with no author user yet gets a blank name and the placeholder, which
                // clears what the recycled row showed.
                mProfileUserName.setText("");
                mProfilePhoto.setImageResource(R.drawable.img_placeholder_profile_photo_large);
            }

            mPostTimestamp.setText(DateFormatUtil.timeSinceSeconds(newsFeedPosts.getTimestamp()));
            mPostContent.setText(newsFeedPosts.getContent());

            // Recreated on every bind so the handler acts on the post now in this row, not one the
            // row showed earlier.
            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    likeCommentFunction(newsFeedPosts);
                }
            });

            if (newsFeedPosts.getLiked()) {
                mLikeButton.setText("Liked");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
            } else {
                mLikeButton.setText("Like");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
            }

            // The launch is made with startActivityForResult and a request code, so the result
            // goes to the hosting activity's onActivityResult.
            mCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity) mContext).startActivityForResult
                            (WriteCommentActivity.newIntent(mContext, newsFeedPosts), 102);
                }
            });

            // Chooses singular or plural. For example, 1 gives "1 like", 5 gives "5 likes", and 0
            // gives the prompt text. The zero branch does not change the view's visibility.
            if (newsFeedPosts.getTotalLikes() > 0) {
                mLikes.setVisibility(View.VISIBLE);
                if (newsFeedPosts.getTotalLikes() > 1) {
                    mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");
                } else {
                    mLikes.setText(newsFeedPosts.getTotalLikes() + " like");
                }
            } else {
                mLikes.setText("Be the first to like this post!");
            }

            mProfileUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The name can be tapped before the author has loaded. In that case a toast is
                    // shown instead of opening the profile.
                    if (newsFeedPosts.getAuthorUser() != null){
                        mContext.startActivity(ViewProfileActivity.newIntent(mContext, newsFeedPosts.getAuthorUser()));
                    } else {
                        ToastUtil.makeToast(mContext, "Sorry, the user's profile cannot be processed");
                    }
                }
            });
        }

        /**
         * Likes toggle optimistically: the button, the counter and the post's liked flag change
         * before the database write completes. Unliking writes null, which deletes this user's
         * entry under the post, and liking writes true. On failure, the button text, colour and
         * liked flag are set back and a toast is shown.
         */
        void likeCommentFunction(final NewsFeedPosts newsFeedPosts) {
            if (newsFeedPosts.getLiked()) {
                mLikeButton.setText("Like");
                // totalLikes itself is not changed here, so the check uses the count before the
                // unlike. With 3 likes, 3 - 1 = 2 shows "Loading likes". With 1 like, 1 - 1 = 0
                // shows the prompt.
                if ((newsFeedPosts.getTotalLikes() - 1) > 0) {
                    mLikes.setVisibility(View.VISIBLE);
                    mLikes.setText("Loading likes");
                } else {
                    mLikes.setText("Be the first to like this post!");
                }
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
                newsFeedPosts.setLiked(false);
                // Needs a signed-in Firebase user, because the uid is the key of this user's like
                // entry.
                eventLikesDatabaseReference.child(newsFeedPosts.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(null)
                        .addOnFailureListener(new OnFailureListener() {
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
                // With any count of zero or more, count + 1 is positive. For example, 0 + 1 = 1,
                // so a new like shows "Loading likes" until fresh data is bound.
                if ((newsFeedPosts.getTotalLikes() + 1) > 0) {
                    mLikes.setVisibility(View.VISIBLE);
                    mLikes.setText("Loading likes");
                } else {
                    mLikes.setText("Be the first to like this post!");
                }
                eventLikesDatabaseReference.child(newsFeedPosts.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(true)
                        .addOnFailureListener(new OnFailureListener() {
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
