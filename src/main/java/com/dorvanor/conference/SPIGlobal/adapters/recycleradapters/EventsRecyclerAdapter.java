/*
 * Shows a list of events, each row with its date range and name, and opens the dashboard for an
 * event when its row is tapped. The adapter starts with an empty list of its own. setData swaps in
 * a copy and clearData empties it, and both post the refresh through the Activity's UI thread.
 * addData and removeData change the list and notify directly. onBindViewHolder hands the event at
 * each position to EventsViewHolder, which formats the dates and wires up the click.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.models.Event;

import java.util.ArrayList;
import java.util.List;

public class EventsRecyclerAdapter extends RecyclerView.Adapter<EventsRecyclerAdapter.EventsViewHolder> {

    private static final String TAG = EventsRecyclerAdapter.class.getSimpleName();

    private List<Event> data;
    private Context mContext;

    /**
     * Starts with an empty list, so getItemCount is 0 and nothing shows until setData or addData
     * supply events. The context must be an Activity for setData and clearData to post their
     * refresh, and for the row click to start the dashboard.
     */
    public EventsRecyclerAdapter(final Context context) {
        mContext = context;
        data = new ArrayList<>();
    }

    public void setData(final List<Event> data) {
        this.data = new ArrayList<>(data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventsRecyclerAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Appends to the current list and redraws every row. For example, three events plus a list of
     * two gives five rows.
     */
    public void addData(final List<Event> data) {
        this.data.addAll(data);
        this.notifyDataSetChanged();
    }

    public void addData(final Event data) {
        this.data.add(data);
        this.notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventsRecyclerAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * pos must be in 0..size-1, or ArrayList.remove throws before anything is notified. Only the
     * removed row is animated out.
     */
    public void removeData(final int pos) {
        data.remove(pos);
        this.notifyItemRemoved(pos);
    }

    /**
     * Returns the live list, not a copy, so changes made through it bypass the adapter's notify
     * calls.
     */
    public List<Event> getData() {
        return this.data;
    }

    @Override
    public EventsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_events, parent, false);
        return new EventsViewHolder(root);
    }

    @Override
    public void onBindViewHolder(EventsViewHolder holder, int position) {
        final Event event = data.get(position);
        holder.bindViewHolderItems(event);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class EventsViewHolder extends RecyclerView.ViewHolder {
        private ImageView mProfilePhoto;
        private TextView mPostTimestamp;
        private TextView mPostContent;
        private LinearLayout layoutPostMain;

        EventsViewHolder(final View root) {
            super(root);
            mProfilePhoto = (ImageView) root.findViewById(R.id.image_person_profile_photo);
            mPostTimestamp = (TextView) root.findViewById(R.id.textview_event_date);
            mPostContent = (TextView) root.findViewById(R.id.textview_event_title);
            layoutPostMain = (LinearLayout) root.findViewById(R.id.layout_post_main);
        }

        void bindViewHolderItems(final Event event) {
            // formatDateRange renders the span between the start and end timestamps, both in
            // milliseconds, as one localized string, and FORMAT_SHOW_YEAR makes it include the
            // year.
            mPostTimestamp.setText(DateUtils.formatDateRange(mContext, event.getEventStartTimestamp(), event.getEventEndTimestamp(), DateUtils.FORMAT_SHOW_YEAR));
            mPostContent.setText(event.getEventName());
            layoutPostMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The chosen event id is saved through ConstantsHelper before the dashboard is
                    // started, so it is already stored at launch. The intent itself carries no
                    // event id.
                    ConstantsHelper.setPrefsEventId(mContext, event.getEventId());
                    final Intent intent = DashboardActivity.newIntent(mContext);
                    mContext.startActivity(intent);
                }
            });
        }
    }

}
