/*
 * Shows conference notifications in a RecyclerView, with a relative timestamp and the message on
 * each row. The adapter keeps its own list, and the list-changing methods notify the RecyclerView
 * after changing it. Only rows for non-push notifications can be tapped. A tap opens the comment
 * screen for the referenced post, which is built locally from the post id and the current user.
 * The context is cast to Activity, so it must be an Activity.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.SPIGlobal.helpers.DateFormatUtil;
import com.dorvanor.conference.SPIGlobal.models.ConferenceNotifications;
import com.dorvanor.conference.SPIGlobal.models.NewsFeedPosts;

import java.util.ArrayList;
import java.util.List;

public class NotificationsRecyclerAdapter
        extends RecyclerView.Adapter<NotificationsRecyclerAdapter.NotificationsViewHolder> {

    private static final String TAG = NotificationsRecyclerAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * getData returns this list itself, so changes a caller makes to it skip the notifications.
     */
    private List<ConferenceNotifications> data;

    public NotificationsRecyclerAdapter(Context context) {
        this.mContext = context;
        this.data = new ArrayList<>();
    }

    //region<------------------------------ Adapter functions ---------------------------->

    public void setData(final List<ConferenceNotifications> data) {
        // The copy is made on the calling thread. The list swap and the notify both run on the UI
        // thread, so the RecyclerView never sees the new list before it is notified.
        final List<ConferenceNotifications> copy = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotificationsRecyclerAdapter.this.data = copy;
                notifyDataSetChanged();
            }
        });
    }


    /**
     * Notifies directly, so this must be called on the UI thread, unlike setData and clearData.
     */
    public void addData(List<ConferenceNotifications> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(ConferenceNotifications data) {
        this.data.add(data);
        notifyDataSetChanged();
    }

    /**
     * Unlike NewsFeedPostAdapter, both the clear and the notify run inside the posted task, so the
     * list and the RecyclerView change together.
     */
    public void clearData() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                data.clear();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * List.remove throws when pos is outside 0..size-1.
     */
    public void removeData(int pos) {
        data.remove(pos);
        notifyItemRemoved(pos);
    }

    public List<ConferenceNotifications> getData() {
        return data;
    }

    //endregion

    @Override
    public NotificationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new NotificationsViewHolder(root);
    }

    @Override
    public void onBindViewHolder(NotificationsViewHolder holder, int position) {
        final ConferenceNotifications conferenceNotifications = data.get(position);
        holder.bindViewHolderItems(conferenceNotifications);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }



    class NotificationsViewHolder extends RecyclerView.ViewHolder{

        private ImageView mProfilePhoto;
        private TextView mPostTimestamp;
        private TextView mPostContent;

        private LinearLayout layoutPostMain;
        private ImageView imageViewNotfi;

        NotificationsViewHolder(View root) {
            super(root);
            mProfilePhoto = (ImageView) root.findViewById(R.id.image_person_profile_photo);
            mPostTimestamp = (TextView) root.findViewById(R.id.textview_notification_timestamp);
            mPostContent = (TextView) root.findViewById(R.id.textview_notification_message);
            layoutPostMain = (LinearLayout) root.findViewById(R.id.layout_post_main);
            imageViewNotfi = (ImageView) root.findViewById(R.id.image_notification_circle);
        }

        void bindViewHolderItems(final ConferenceNotifications conferenceNotifications) {
            // Only notifications that are not push notifications get a click handler. Push
            // notifications have their listener cleared, so a recycled row does not keep an
            // earlier one.
            if (!conferenceNotifications.getPushNotif()) {
                layoutPostMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the key comes from the notification. The author fields are filled
                        // with the current user when one exists and are left unset otherwise.
                        NewsFeedPosts newsFeedPosts = new NewsFeedPosts();
                        newsFeedPosts.setNewsFeedKey(conferenceNotifications.getPostId());
                        if (ConferenceApplication.getInstance() != null &&
                                ConferenceApplication.getInstance().getCurrentUser() != null) {
                            newsFeedPosts.setAuthorUser(ConferenceApplication.getInstance().getCurrentUser());
                            newsFeedPosts.setAuthorKey(ConferenceApplication.getInstance().getCurrentUser().getUserKey());
                        }
                        ((Activity) mContext).startActivity
                                (WriteCommentActivity.newIntent(mContext, newsFeedPosts));
                    }
                });
            } else {
                layoutPostMain.setOnClickListener(null);
            }

            // Shows the time since the notification's timestamp, formatted by DateFormatUtil. The
            // message text is set as given.
            mPostTimestamp.setText(DateFormatUtil.timeSinceSeconds(conferenceNotifications.getConferenceNotificationTimestamp()));
            mPostContent.setText(conferenceNotifications.getConferenceNotificationMessage());

        }

    }
}
