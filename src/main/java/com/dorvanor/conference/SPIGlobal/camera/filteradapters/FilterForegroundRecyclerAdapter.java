/*
 * Feeds a RecyclerView with a fixed list of five face filters: a "NONE" entry followed by four
 * photo filters. The list is built once in the constructor and is not changed afterwards. Each row
 * is inflated from the filter item layout and shows the filter's display drawable and its name. A
 * tap on a row goes through ViewHolder.onClick to swipe, which reports the position to the OnSwipe
 * listener, stores it and rebinds every row.
 */
package com.dorvanor.conference.SPIGlobal.camera.filteradapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.camera.Filter;

import java.util.ArrayList;
import java.util.List;

public class FilterForegroundRecyclerAdapter
        extends RecyclerView.Adapter<FilterForegroundRecyclerAdapter.ViewHolder> {

    private Context mContext;
    private List<Filter> mFilters;
    /**
     * Receives each tapped position. swipe calls it on every tap, so it must be non-null before
     * the first tap or that call throws NullPointerException.
     */
    private OnSwipe mOnSwipe;
    private int currentPosition = 0;

    public FilterForegroundRecyclerAdapter(Context context, OnSwipe listener) {
        mContext = context;
        mOnSwipe = listener;
        mFilters = getFaceFilters();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_filter_with_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Filter item = mFilters.get(position);
        holder.bind(item);
    }

    /**
     * Tells the listener before recording the position, then calls notifyDataSetChanged so all
     * five rows are bound again.
     */
    public void swipe(int pos) {
        mOnSwipe.swiped(pos);
        currentPosition = pos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mFilters.size();
    }


    /**
     * Order matters: position 0 is the no-filter entry and positions 1 to 4 are filters 1 to 4,
     * the same order as the drawable array in FilterPagerAdapter. Only the first entry is built
     * with true as its first argument.
     */
    private List<Filter> getFaceFilters() {
        List<Filter> faceFilters = new ArrayList<>();

        Filter noFilter = new Filter(true, "NONE",
                R.drawable.btn_filter_none,
                R.drawable.img_transparent_placeholder);
        Filter filter1 = new Filter(false, "Filter 1",
                R.drawable.btn_photo_filter_1,
                R.drawable.img_photo_filter_1);
        Filter filter2 = new Filter(false, "Filter 2",
                R.drawable.btn_photo_filter_2,
                R.drawable.img_photo_filter_2);
        Filter filter3 = new Filter(false, "Filter 3",
                R.drawable.btn_photo_filter_3,
                R.drawable.img_photo_filter_3);
        Filter filter4 = new Filter(false, "Filter 4",
                R.drawable.btn_photo_filter_4,
                R.drawable.img_photo_filter_4);

        faceFilters.add(noFilter);
        faceFilters.add(filter1);
        faceFilters.add(filter2);
        faceFilters.add(filter3);
        faceFilters.add(filter4);

        return faceFilters;
    }

    /**
     * Callback for row taps; the argument is the adapter position of the tapped row.
     */
    public interface OnSwipe {
        void swiped(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageViewFilter;
        TextView textFilterName;

        public ViewHolder(View itemView) {
            super(itemView);

            imageViewFilter = (ImageView) itemView.findViewById(R.id.image_view_filter);
            textFilterName = (TextView) itemView.findViewById(R.id.text_filter_name);

            // The holder is its own click listener, so one listener per recycled view serves
            // whichever filter is bound to that view later.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // The position is read at click time rather than stored at bind time, so it reflects
            // where the row is now. getAdapterPosition returns RecyclerView.NO_POSITION (-1) while
            // the data is being updated, and that value is passed on unchanged.
            swipe(getAdapterPosition());
        }


        public void bind(Filter filter) {
            // Context.getDrawable(int) exists only from API 21, so older devices fall back to
            // Resources.getDrawable(int).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageViewFilter.setImageDrawable(
                        mContext.getDrawable(filter.getDrawableDisplay()));
            } else {
                imageViewFilter.setImageDrawable(
                        mContext.getResources().getDrawable(filter.getDrawableDisplay()));
            }
            textFilterName.setText(filter.getName());
        }

    }
}
