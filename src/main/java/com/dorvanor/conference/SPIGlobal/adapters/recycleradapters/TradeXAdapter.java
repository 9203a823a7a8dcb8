/*
 * Lists event partners with a name and a checkbox showing whether each was scanned. Tapping a row
 * only shows a "Coming Soon" toast. The list mutators match those of the sponsors list: some post
 * notifyDataSetChanged via runOnUiThread, needing mContext to be an Activity, and the others
 * notify directly on the caller's thread.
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
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.models.EventPartners;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TradeXAdapter extends RecyclerView.Adapter<TradeXAdapter.ExhibitorViewHolder> {
    private static final String TAG = TradeXAdapter.class.getSimpleName();
    /**
     * Kept by reference from the constructor, so clearData and addData change the caller's list
     * until setData installs a copy.
     */
    private ArrayList<EventPartners> data;
    private Context mContext;

    public TradeXAdapter(Context context, ArrayList<EventPartners> exhibitors) {
        mContext = context;
        data = exhibitors;
    }

    public void setData(ArrayList<EventPartners> data) {
        // The field is replaced at once, while the refresh is posted to the UI thread.
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setDataWithHeaders(List<EventPartners> data, TreeSet<Integer> headerList) {
        // Copies the list and posts a full refresh, the same as setData.
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces every item whose key matches and notifies each of those indexes.
     */
    public void changeData(EventPartners speaker) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getKey().equals(speaker.getKey())) {
                data.set(i, speaker);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Appends in place and notifies directly, so call on the main thread.
     */
    public void addData(List<EventPartners> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }


    public void addData(EventPartners data) {
        this.data.add(data);
        notifyDataSetChanged();
    }

    public void clearData() {
        // Clears the held list in place, then posts the refresh.
        data.clear();
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void changeData(EventPartners data, int pos) {
        // List.set throws IndexOutOfBoundsException unless 0 <= pos < size.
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
        // Rows don't depend on their neighbours, so removal alone is enough to notify.
        notifyItemRemoved(pos);
    }

    /**
     * Returns the live list; edits to it trigger no notifications.
     */
    public ArrayList<EventPartners> getData() {
        return data;
    }

    @Override
    public ExhibitorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trade_x, parent, false);
        ExhibitorViewHolder exhibitorViewHolder = new ExhibitorViewHolder(holderView);
        return exhibitorViewHolder;
    }

    @Override
    public void onBindViewHolder(final ExhibitorViewHolder holder, final int position) {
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
        private LinearLayout mExhibitorLayout;
        private CheckBox mExhibitorCheckbox;

        ExhibitorViewHolder(View itemView) {
            super(itemView);
            mExhibitorPhoto = (ImageView) itemView.findViewById(R.id.image_exhibitor_photo);
            mExhibitorName = (TextView) itemView.findViewById(R.id.text_exhibitor_name);
            mExhibitorLayout = (LinearLayout) itemView.findViewById(R.id.layout_exhibitor);
            mExhibitorCheckbox = (CheckBox) itemView.findViewById(R.id.checkbox_trade_x);
        }

        void bindViewHolderItems(final EventPartners eventPartners) {
            // Both branches set the box so a reused row never keeps another partner's checked
            // state.
            if (eventPartners.getScanned()) {
                mExhibitorCheckbox.setChecked(true);
            } else {
                mExhibitorCheckbox.setChecked(false);
            }
            // Not clickable, so the user cannot toggle it; it only shows the scanned flag.
            mExhibitorCheckbox.setClickable(false);
            mExhibitorName.setText(eventPartners.getName());
            // A new listener is set on each bind; every row shows the same toast.
            mExhibitorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToastUtil.makeToast(mContext, "Coming Soon");
                }
            });
        }
    }
}
