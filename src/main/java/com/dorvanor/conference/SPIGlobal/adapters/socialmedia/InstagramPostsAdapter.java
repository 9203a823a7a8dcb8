/*
 * Binds Instagram posts into item_instagram_post rows: a circular profile photo, an optional full
 * name, the username, a relative timestamp, the caption, and either an attached image or an inline
 * video. The adapter keeps the list and hands each post to ViewHolder.bindViewHolder, which picks
 * the image or video layout by post type. For a video, the holder wires a prepare listener that
 * starts playback and a touch listener that toggles pause and resume. The two listeners share
 * pausePosition: the touch handler sets it on pause, and the prepare handler seeks to it and then
 * clears it.
 */
package com.dorvanor.conference.SPIGlobal.adapters.socialmedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramPosts;

import java.util.ArrayList;
import java.util.List;

public class InstagramPostsAdapter extends RecyclerView.Adapter<InstagramPostsAdapter.ViewHolder> {

    private static final String TAG = InstagramPostsAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private Context mContext;

    /**
     * This is the same list that getData returns. setData swaps in a copy, while the add methods
     * and clearData change it in place.
     */
    List<InstagramPosts> data;

    public InstagramPostsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        data = new ArrayList<>();
    }

    public void setData(List<InstagramPosts> data) {
        this.data = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void addData(List<InstagramPosts> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(InstagramPosts data) {
        this.data.add(data);
        notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Notifies only the removed position; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public void removeData(int pos) {
        data.remove(pos);
        notifyItemRemoved(pos);
    }

    public List<InstagramPosts> getData() {
        return data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_instagram_post, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final InstagramPosts post = data.get(position);
        // The binding logic lives in the holder so that its listeners can reach the holder's views
        // and pausePosition.
        holder.bindViewHolder(post);
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private static final int MEDIA_START = 1;
        private static final int MEDIA_RESUME = 2;
        private static final int MEDIA_PAUSE = 3;

        private ImageView imageViewProfilePhoto;
        private TextView textViewFullName;
        private TextView textViewUsername;
        private TextView textViewTimestamp;
        private TextView textViewCaption;
        private ImageView imageViewImageAttached;
        private VideoView videoviewVideoAttached;
        private ProgressBar progressBarMedia;
        /**
         * Playback position in milliseconds, saved when the user pauses. Zero means no seek is
         * needed on the next prepare.
         */
        private int pausePosition;

        public ViewHolder(View itemView) {
            super(itemView);

            imageViewProfilePhoto = (ImageView) itemView.findViewById(R.id.imageview_profile_picture);
            textViewFullName = (TextView) itemView.findViewById(R.id.textview_user_full_name);
            textViewUsername = (TextView) itemView.findViewById(R.id.textview_username);
            textViewTimestamp = (TextView) itemView.findViewById(R.id.textview_timestamp);
            textViewCaption = (TextView) itemView.findViewById(R.id.textview_caption);
            imageViewImageAttached = (ImageView) itemView.findViewById(R.id.imageview_image_attached);
            videoviewVideoAttached = (VideoView) itemView.findViewById(R.id.videoview_video_attached);
            progressBarMedia = (ProgressBar) itemView.findViewById(R.id.progress_bar_media);

            // A click gives the video focus and starts playback directly.
            videoviewVideoAttached.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "Video clicked");
                    videoviewVideoAttached.requestFocus();
                    videoviewVideoAttached.start();
                }
            });
        }

        public void bindViewHolder(final InstagramPosts post) {

            UiUtil.loadImageCircle(mContext, post.getPostProfilePhotoUrl(), R.drawable.img_placeholder_profile_photo_large, imageViewProfilePhoto);

            // The name row is hidden when the full name is blank after trimming, so a
            // whitespace-only name takes no space.
            if (!post.getPostFullname().trim().isEmpty()) {
                textViewFullName.setVisibility(View.VISIBLE);
                textViewFullName.setText(post.getPostFullname());
            } else {
                textViewFullName.setVisibility(View.GONE);
            }

            textViewUsername.setText(post.getPostUsername());

            Log.d(TAG, "Timestamp: " + post.getCreatedTime());
            // createdTime holds epoch seconds as a string and is scaled to milliseconds for
            // getRelativeTimeSpanString; for example, "10" becomes 10000 ms. A non-numeric value
            // throws NumberFormatException.
            textViewTimestamp.setText(DateUtils.getRelativeTimeSpanString(mContext, Long.valueOf(post.getCreatedTime()) * 1000L));

            textViewCaption.setText(post.getCaptionText());

            // Any post type other than "image" goes to the video branch.
            if (post.getPostType().equals("image")) {
                // Image posts hide the video and the spinner, because a recycled holder may have
                // shown a video before.
                progressBarMedia.setVisibility(View.GONE);
                videoviewVideoAttached.setVisibility(View.GONE);
                imageViewImageAttached.setVisibility(View.VISIBLE);

                UiUtil.loadImageCenterInside(mContext, post.getStandardPhotoUrl(), R.drawable.img_placeholder_activity_area, imageViewImageAttached);

            } else {
                imageViewImageAttached.setVisibility(View.GONE);
                videoviewVideoAttached.setVisibility(View.VISIBLE);

                Log.d(TAG, "Video url: " + post.getStandardVideoUrl());
                // Reset because the holder is reused; otherwise a position saved from an earlier
                // post's video would seek the new one.
                pausePosition = 0;
                videoviewVideoAttached.setVideoURI(Uri.parse(post.getStandardVideoUrl()));

                // Runs when the video source is ready. It hides the spinner, seeks to a saved
                // pause position if there is one, and clears that position so it is applied only
                // once. It then starts playback.
                videoviewVideoAttached.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        Log.d(TAG, "Video is prepared");
                        progressBarMedia.setVisibility(View.GONE);
                        Log.d(TAG, "Pause position: " + pausePosition);
                        if (pausePosition > 0) {
                            videoviewVideoAttached.seekTo(pausePosition);
                            pausePosition = 0;
                        }
                        videoviewVideoAttached.start();
                    }
                });

                videoviewVideoAttached.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only ACTION_DOWN toggles, so one tap pauses or resumes once instead of
                        // reacting to move or up events. Returning true consumes the whole
                        // gesture.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            if (!videoviewVideoAttached.isPlaying()) {
                                Log.d(TAG, "Video resumed");
                                // The spinner shown here is hidden again by the onPrepared
                                // listener.
                                progressBarMedia.setVisibility(View.VISIBLE);

                                videoviewVideoAttached.resume();
                            } else {
                                Log.d(TAG, "Video paused");
                                videoviewVideoAttached.pause();
                                // The position is read after pausing and kept so that onPrepared
                                // can seek back to it.
                                pausePosition = videoviewVideoAttached.getCurrentPosition();
                            }
                        }
                        return true;
                    }
                });

            }
        }

    }

}
