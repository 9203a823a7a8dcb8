/*
 * Lists event partners as exhibitors. Each row shows a photo, name, average rating, rating count,
 * and a checkbox that appears only for scanned partners, and tapping a row swaps in
 * ExhibitorDetailsFragment for that partner. The list in data is replaced, appended to, patched by
 * key or position, removed from or cleared, and each change is followed by a notify. setData,
 * setDataWithHeaders, clearData and the positional changeData post the refresh on the Activity's
 * UI thread, while the rest notify on the calling thread. onBindViewHolder passes each item to
 * ExhibitorViewHolder, which resets every view it touches because holders are reused across rows.
 * The context must be an Activity, both for those refreshes and for fragment navigation.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.fragments.exhibitors.ExhibitorDetailsFragment;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.EventPartners;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ExhibitorsAdapter extends RecyclerView.Adapter<ExhibitorsAdapter.ExhibitorViewHolder> {

    private static final String TAG = ExhibitorsAdapter.class.getSimpleName();

    private ArrayList<EventPartners> data;
    private Context mContext;

    /**
     * Holds the caller's list by reference, so in-place edits such as addData, clearData and
     * removeData reach that list until setData or setDataWithHeaders swap in a copy.
     */
    public ExhibitorsAdapter(final Context context, final ArrayList<EventPartners> exhibitors) {
        mContext = context;
        data = exhibitors;
    }

    public void setData(final ArrayList<EventPartners> data) {
        this.data= new ArrayList<>(data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ExhibitorsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void setDataWithHeaders(final List<EventPartners> data, final TreeSet<Integer> treeSet) {
        this.data = new ArrayList<>(data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ExhibitorsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Checks every entry rather than stopping at the first match, so each partner whose key equals
     * the given one's key is replaced and its row refreshed individually. No match leaves the list
     * unchanged.
     */
    public void changeData(final EventPartners speaker) {
        for(int i = 0; i < data.size() ; i++) {
            if(data.get(i).getKey().equals(speaker.getKey())) {
                data.set(i, speaker);
                notifyItemChanged(i);
            }
        }
    }

    public void addData(final List<EventPartners> data) {
        this.data.addAll(data);
        this.notifyDataSetChanged();
    }

    public void addData(final EventPartners data) {
        this.data.add(data);
        this.notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ExhibitorsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * pos must be in 0..size-1, or ArrayList.set throws IndexOutOfBoundsException before the
     * refresh is posted.
     */
    public void changeData(final EventPartners data, int pos) {
        this.data.set(pos, data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ExhibitorsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Removing pos 1 from four partners leaves three, and notifyItemRemoved animates only that row
     * while the later rows shift up by one.
     */
    public void removeData(final int pos) {
        data.remove(pos);
        this.notifyItemRemoved(pos);
    }

    /**
     * Returns the live list, not a copy, so edits made through it are not followed by any notify.
     */
    public ArrayList<EventPartners> getData() {
        return this.data;
    }

    @Override
    public ExhibitorViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exhibitors, parent, false);
        return new ExhibitorViewHolder(root);
    }

    @Override
    public void onBindViewHolder(final ExhibitorViewHolder holder, int position) {
        final EventPartners exhibitors = data.get(position);
        holder.bindViewHolderItems(exhibitors);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ExhibitorViewHolder extends RecyclerView.ViewHolder {
        private ImageView mExhibitorPhoto;
        private TextView mExhibitorName;
        private RatingBar mExhibitorRatingBar;
        private TextView mExhibitorRatingCount;
        private LinearLayout mExhibitorLayout;
        private CheckBox mCheckBox;

        ExhibitorViewHolder(final View root) {
            super(root);
            mExhibitorPhoto = (ImageView) root.findViewById(R.id.image_exhibitor_photo);
            mExhibitorName = (TextView) root.findViewById(R.id.text_exhibitor_name);
            mExhibitorRatingBar = (RatingBar) root.findViewById(R.id.rating_bar_exhibitor);
            mExhibitorRatingCount = (TextView) root.findViewById(R.id.text_exhibitor_ratings_count);
            mExhibitorLayout = (LinearLayout) root.findViewById(R.id.layout_exhibitor);
            mCheckBox = (CheckBox) root.findViewById(R.id.checkbox_trade_x);
        }

        void bindViewHolderItems(final EventPartners eventPartners) {

            // Both branches set visibility and checked state because holders are reused. Without
            // the else branch, a row for an unscanned partner could keep the tick left from a
            // scanned one.
            if(eventPartners.getScanned()) {
                mCheckBox.setVisibility(View.VISIBLE);
                mCheckBox.setChecked(true);
            } else {
                mCheckBox.setVisibility(View.GONE);
                mCheckBox.setChecked(false);
            }

            // Not clickable, so the user cannot toggle it, and it only mirrors getScanned.
            mCheckBox.setClickable(false);

            mExhibitorName.setText(eventPartners.getName());
            // The average comes back as an object with floatValue(), which is narrowed to float
            // for the RatingBar.
            mExhibitorRatingBar.setRating(eventPartners.getAverageRating().floatValue());
            // The count is wrapped in parentheses, so 12 ratings show as "(12)".
            mExhibitorRatingCount.setText("(" + eventPartners.getTotalRatingCount() + ")");
            mExhibitorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Casts mContext to Activity and replaces the visible fragment with a details
                    // fragment built from this partner, using ExhibitorDetailsFragment.TAG as its
                    // tag.
                    FragmentNavigationHelper.changeFragment((Activity)mContext,
                            ExhibitorDetailsFragment.newInstance(eventPartners), ExhibitorDetailsFragment.TAG);
                }
            });
            // When there is an image URL, the photo is loaded as a circle with the placeholder
            // passed along. Without one, the placeholder is set directly, which also replaces any
            // photo a reused holder still shows.
            if (eventPartners.getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext, eventPartners.getImageUrl(), R.drawable.img_placeholder_profile_photo_large, mExhibitorPhoto);
            } else {
                mExhibitorPhoto.setImageResource(R.drawable.img_placeholder_profile_photo_large);
            }
        }
    }
}
