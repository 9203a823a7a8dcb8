/*
 * Displays a ranked leaderboard, one row per entry with a circular photo, full name, point total
 * and a rank number taken from the row's position. The adapter keeps its own list, which the
 * setters replace or edit. The bulk setters, clearData and the positional changeData post
 * notifyDataSetChanged through the Activity's runOnUiThread, while the other mutators notify
 * directly on the calling thread. Ranks are positional, so the order the caller supplies is the
 * ranking shown.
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

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.LeaderboardEntryObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class LeaderboardUsersAdapter extends RecyclerView.Adapter<LeaderboardUsersAdapter.LeaderboardViewHolder> {

    @SuppressWarnings("unused")
    private static final String TAG = LeaderboardUsersAdapter.class.getSimpleName();

    private ArrayList<LeaderboardEntryObject> data;
    private Context   mContext;

    /**
     * The context must be an Activity: several setters cast it to one, and any other Context type
     * fails there with ClassCastException.
     */
    public LeaderboardUsersAdapter(Context context) {
        mContext = context;
        data = new ArrayList<>();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter until
     * it is set again.
     */
    public void setData(ArrayList<LeaderboardEntryObject> data) {
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Copies the given list and refreshes the same way setData does.
     */
    public void setDataWithHeaders(List<LeaderboardEntryObject> data, TreeSet<Integer> treeSet) {
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces every entry whose event user key equals the given entry's key and refreshes each
     * such row; no match leaves the list unchanged, and stored keys must be non-null since equals
     * is called on them.
     */
    public void changeData(LeaderboardEntryObject speaker) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getEventuserKey().equals(speaker.getEventuserKey())) {
                data.set(i, speaker);
                notifyItemChanged(i);
            }
        }
    }

    public void addData(List<LeaderboardEntryObject> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(LeaderboardEntryObject data) {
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
     * pos must lie in 0..size-1, otherwise ArrayList throws IndexOutOfBoundsException before
     * anything is posted.
     */
    public void changeData(LeaderboardEntryObject data, int pos) {
        this.data.set(pos, data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * notifyItemRemoved lets the list animate just this row out; entries below it move up one
     * index.
     */
    public void removeData(int pos) {
        data.remove(pos);
        notifyItemRemoved(pos);
    }

    public ArrayList<LeaderboardEntryObject> getData() {
        return data;
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaderboard, parent, false);
        return new LeaderboardViewHolder(root);
    }

    @Override
    public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
        LeaderboardEntryObject exhibitors = data.get(position);
        holder.bindViewHolderItems(exhibitors, position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class LeaderboardViewHolder extends RecyclerView.ViewHolder {

        private ImageView mExhibitorPhoto;
        private TextView  mExhibitorName;
        private TextView  mUserPoints;
        private TextView  mNumber;

        LeaderboardViewHolder(View root) {
            super(root);
            mExhibitorPhoto = root.findViewById(R.id.image_user);
            mExhibitorName = root.findViewById(R.id.textview_user_name);
            mUserPoints = root.findViewById(R.id.textview_user_points);
            mNumber = root.findViewById(R.id.textview_number);
        }

        void bindViewHolderItems(LeaderboardEntryObject eventPartners, int position) {
            // Without an event user, the name is cleared and the photo shows the placeholder.
            if (eventPartners.getEventUser() != null) {
                // Collapses each run of tabs, newlines or carriage returns into one space, so a
                // first name "Mary\nJo" with last name "Smith" displays as "Mary Jo Smith".
                String name = eventPartners.getEventUser().getFirstName() + " " + eventPartners.getEventUser()
                        .getLastName();
                mExhibitorName.setText(name.replaceAll("[\\t\\n\\r]+", " "));

                // Without an image URL the placeholder is set explicitly, so a recycled row does
                // not keep a previous user's photo.
                if (eventPartners.getEventUser().getImageUrl() != null) {
                    UiUtil.loadImageCircle(mContext, eventPartners.getEventUser()
                                    .getImageUrl(), R.drawable.img_placeholder_profile_photo_large, mExhibitorPhoto,
                            eventPartners.getEventUser().getImageOrientation());
                } else {
                    mExhibitorPhoto.setImageResource(R.drawable.img_placeholder_profile_photo_large);
                }
            } else {
                mExhibitorName.setText("");
                mExhibitorPhoto.setImageResource(R.drawable.img_placeholder_profile_photo_large);
            }
            // A total of 120, for example, shows as "120 pts".
            mUserPoints.setText(eventPartners.getTotalEventUserPoints() + " pts");
            // Rank is the zero-based adapter position plus one: the entry at position 0 shows "1"
            // and position 9 shows "10".
            mNumber.setText(Integer.toString(position + 1));
        }
    }
}
