/*
 * Displays the top of a leaderboard, one row per entry with a circular photo, full name, an
 * English ordinal rank and a rank icon. Its list handling matches the plain leaderboard adapter:
 * it keeps its own copy, the bulk setters, clearData and the positional changeData post
 * notifyDataSetChanged through the Activity's runOnUiThread, and the rest notify directly. At bind
 * time the zero-based position drives both the ordinal text built by ordinal and the icon choice,
 * so the caller's ordering is the ranking shown.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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

public class LeaderboardWinnersAdapter extends RecyclerView.Adapter<LeaderboardWinnersAdapter.LeaderboardViewHolder> {

    @SuppressWarnings("unused")
    private static final String TAG = LeaderboardWinnersAdapter.class.getSimpleName();

    private ArrayList<LeaderboardEntryObject> data;
    private Context   mContext;

    /**
     * The context must be an Activity, because the setters that post to the UI thread cast it to
     * one.
     */
    public LeaderboardWinnersAdapter(Context context) {
        mContext = context;
        data = new ArrayList<>();
    }

    /**
     * Copying means later edits to the caller's list are not seen until the next set call.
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
     * Every entry sharing the given event user key is replaced and its row refreshed; equals is
     * called on the stored keys, so they must be non-null.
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

    public void removeData(int pos) {
        data.remove(pos);
        notifyItemRemoved(pos);
    }

    public ArrayList<LeaderboardEntryObject> getData() {
        return data;
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaderboard_winner, parent, false);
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

    /**
     * Builds an English ordinal such as "1st" or "22nd" by appending a suffix to the number;
     * negative numbers come back as plain digits.
     */
    private CharSequence ordinal(int i) {
        CharSequence output;
        if (i < 0) {
            output = Integer.toString(i);
        } else {
            try {
                String[] sufixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
                // Checking i % 100 first keeps the teens on "th": 11 becomes "11th" and 112
                // becomes "112th", where the last-digit rule alone would give "11st" and "112nd".
                switch (i % 100) {
                    case 11:
                    case 12:
                    case 13:
                        CharSequence th = new SpannableStringBuilder("th");
                        CharSequence rank = new SpannableStringBuilder(Integer.toString(i));
                        output = TextUtils.concat(rank, th);
                        break;
                    default:
                        // The table is indexed by the last digit: 1 gives "st", 2 "nd", 3 "rd",
                        // and 0 or 4 to 9 give "th", so 23 becomes "23rd" and 40 becomes "40th".
                        CharSequence suf = new SpannableStringBuilder(sufixes[i % 10]);
                        CharSequence num = new SpannableStringBuilder(Integer.toString(i));
                        output = TextUtils.concat(num, suf);
                }
            } catch (Exception e) {
                e.printStackTrace();
                output = Integer.toString(i);
            }
        }
        return output;
    }

    class LeaderboardViewHolder extends RecyclerView.ViewHolder {

        private ImageView mExhibitorPhoto;
        private TextView  mExhibitorName;
        private TextView  mNumber;
        private ImageView mImageViewLeaderboard;

        LeaderboardViewHolder(View root) {
            super(root);
            mExhibitorPhoto = root.findViewById(R.id.image_user);
            mExhibitorName = root.findViewById(R.id.textview_user_name);
            mNumber = root.findViewById(R.id.textview_number);
            mImageViewLeaderboard = root.findViewById(R.id.image_leaderboard_symbol);
        }

        void bindViewHolderItems(LeaderboardEntryObject eventPartners, int position) {
            // The name and photo come from the event user, and are cleared when none is attached.
            if (eventPartners.getEventUser() != null) {
                String name = eventPartners.getEventUser().getFirstName() + " " + eventPartners.getEventUser()
                        .getLastName();
                // Runs of tabs, newlines or carriage returns become a single space, so "Mary\nJo"
                // plus "Smith" shows as "Mary Jo Smith".
                mExhibitorName.setText(name.replaceAll("[\\t\\n\\r]+", " "));

                // The placeholder is set when there is no URL, so a recycled row does not keep the
                // previous entry's photo.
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
            // Position 0 is rank 1, so the first row reads "1st" and the twelfth reads "12th".
            mNumber.setText(ordinal(position + 1));

            // Positions 0, 1 and 2 get the first, second and third place trophies, and every later
            // row gets the same medal; each branch sets an image, which overwrites whatever a
            // recycled holder showed.
            switch (position) {
                case 0:
                    mImageViewLeaderboard.setImageResource(R.drawable.ic_first_place_trophy);
                    break;
                case 1:
                    mImageViewLeaderboard.setImageResource(R.drawable.ic_second_place_trophy);
                    break;
                case 2:
                    mImageViewLeaderboard.setImageResource(R.drawable.ic_third_place_trophy);
                    break;
                default:
                    mImageViewLeaderboard.setImageResource(R.drawable.ic_top_winner_medal);
            }
        }
    }
}
