/*
 * Shows track filter switches in a list between a header row and a footer row, and keeps the
 * user's choices in a list of strings. Position 0 is the header, positions 1 to n are the n
 * tracks, and position n+1 is the footer, which holds a recommended switch and a reset button. The
 * switches add or remove track ids and the "isRecommended" marker in the same list the caller
 * passed in, so the caller's list changes as the user toggles them. getFilterListString turns that
 * list into one comma-joined string.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.models.Track;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.TrackViewHolder> {

    private static final String TAG  = FilterAdapter.class.getSimpleName();
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_TRACK = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    private Context mContext;
    private ArrayList<Track> mTracks;
    /**
     * The caller's own list, changed in place. It holds track ids and may hold "isRecommended",
     * never more than once each while the switches are used.
     */
    private ArrayList<String> mUserSelectedFilters;
    private boolean mIsRecommendedOn;

    public FilterAdapter(Context context, ArrayList<Track> tracks, ArrayList<String> userSelectedFilters) {
        mContext = context;
        mUserSelectedFilters = userSelectedFilters;
        Log.d(TAG, "Selected filters: " + mUserSelectedFilters.toString());
        // Each track's checked flag is set from whether its id appears in the selected list, which
        // overwrites any earlier value.
        for (Track track : tracks) {
            if (mUserSelectedFilters.contains(track.getTrackId())) {
                track.setChecked(true);
            } else {
                track.setChecked(false);
            }
        }
        mTracks = tracks;
        mIsRecommendedOn = mUserSelectedFilters.contains("isRecommended");
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 3 tracks: 0 is the header, 1 to 3 are tracks, and 4 is the footer.
        if (position == 0)
            return VIEW_TYPE_HEADER;
        else if (position <= mTracks.size())
            return VIEW_TYPE_TRACK;
        else
            return VIEW_TYPE_FOOTER;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View view = null;

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = layoutInflater.inflate(R.layout.item_tracks_header, parent, false);
                break;
            case VIEW_TYPE_TRACK:
                view = layoutInflater.inflate(R.layout.item_track, parent, false);
                break;
            case VIEW_TYPE_FOOTER:
                view = layoutInflater.inflate(R.layout.item_track_footer, parent, false);
                break;
            default:
                Log.w(TAG, "onCreateViewHolder: There's no implementation yet for view type "
                        + viewType);
                break;
        }

        return new TrackViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                break;
            case VIEW_TYPE_TRACK:
                // The header takes position 0, so track rows are shifted back by one.
                holder.bindTrackViewHolderItems(mTracks.get(position - 1));
                break;
            case VIEW_TYPE_FOOTER:
                holder.bindFooterViewHolderItems();
                break;
            default:
                Log.w(TAG, "onBindViewHolder: There's no implementation yet for view type "
                        + getItemViewType(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Counts one header row and one footer row on top of the tracks.
        return mTracks.size() + 2;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder {

        /**
         * Decides which of the fields below are filled in; fields for the other view types stay
         * null.
         */
        private int mViewType;

        private ImageView mTrackIndicatorImage;
        private TextView mTrackName;
        private SwitchCompat mFilterTrackSwitch;

        private SwitchCompat mRecommendedSwitch;
        private Button mResetButton;

        TrackViewHolder(View root, int viewType) {
            super(root);
            mViewType = viewType;
            switch (mViewType) {
                case VIEW_TYPE_HEADER:
                    break;
                case VIEW_TYPE_TRACK:
                    mTrackIndicatorImage = (ImageView) root.findViewById(R.id.image_track_indicator);
                    mTrackName = (TextView) root.findViewById(R.id.text_track_name);
                    mFilterTrackSwitch = (SwitchCompat) root.findViewById(R.id.switch_filter_track);
                    break;
                case VIEW_TYPE_FOOTER:
                    mRecommendedSwitch = (SwitchCompat) root.findViewById(R.id.switch_recommended_toggle);
                    // The recommended switch takes its state from the adapter flag only when the
                    // holder is created.
                    mRecommendedSwitch.setChecked(mIsRecommendedOn);

                    mResetButton = (Button) root.findViewById(R.id.button_reset);
                    break;
                default:
                    Log.w(TAG, "Viewholder constructor: There's no implementation yet for view type "
                            + getItemViewType());
                    break;
            }
        }

        void bindFooterViewHolderItems() {
            // Checking the switch adds the marker unless it is already there, and unchecking
            // removes it, so the marker appears at most once.
            mRecommendedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                    mIsRecommendedOn = isOn;
                    if (mIsRecommendedOn) {
                        if (!mUserSelectedFilters.contains("isRecommended"))
                            mUserSelectedFilters.add("isRecommended");
                    } else {
                        if (mUserSelectedFilters.contains("isRecommended"))
                            mUserSelectedFilters.remove("isRecommended");
                    }
                }
            });

            mResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetAllFilter();
                }
            });
        }

        /**
         * Clears every selection and unchecks every track. Setting the switch to false fires its
         * listener, which finds the marker already gone. notifyDataSetChanged rebinds the track
         * rows so that their switches show the cleared state.
         */
        private void resetAllFilter() {
            mUserSelectedFilters.clear();
            for (Track track : mTracks) {
                track.setChecked(false);
            }
            mRecommendedSwitch.setChecked(false);
            notifyDataSetChanged();
        }

        void bindTrackViewHolderItems(final Track track) {

            // The tint is applied only when a color code is present. Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse.
            if (track.getColorCode() != null)
                mTrackIndicatorImage.setColorFilter(Color.parseColor(track.getColorCode()));
            mTrackName.setText(track.getName());

            // Detach the listener of a previously bound track before restoring the state
            mFilterTrackSwitch.setOnCheckedChangeListener(null);
            mFilterTrackSwitch.setChecked(track.isChecked());

            // Toggling a switch updates both the track's flag and the shared list, and skips
            // adding an id that is already in the list.
            mFilterTrackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                    track.setChecked(isOn);
                    if (isOn) {
                        if (!mUserSelectedFilters.contains(track.getTrackId()))
                            mUserSelectedFilters.add(track.getTrackId());
                    } else {
                        if (mUserSelectedFilters.contains(track.getTrackId()))
                            mUserSelectedFilters.remove(track.getTrackId());
                    }
                }
            });

        }

    }

    /**
     * Every entry is followed by a comma, including the last one. For example, ["t1",
     * "isRecommended"] gives "t1,isRecommended,", and an empty list gives an empty string.
     */
    public String getFilterListString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (String selectedFilter : mUserSelectedFilters) {
            stringBuilder.append(selectedFilter + ",");
        }
        return stringBuilder.toString();
    }


}
