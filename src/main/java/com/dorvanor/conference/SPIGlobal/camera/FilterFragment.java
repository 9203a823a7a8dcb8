/*
 * Each page keeps only its overlay drawable id, stored in its arguments. The system can rebuild a
 * page with the empty constructor and it still shows the same overlay.
 */
package com.dorvanor.conference.SPIGlobal.camera;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvanor.conference.SPIGlobal.R;

/**
 * One page of FilterPagerAdapter: the overlay drawable stretched over the photo beneath it.
 */
public class FilterFragment extends Fragment {

    private static final String ARG_DRAWABLE_ID = "drawable_id";

    public FilterFragment() {
        // Required empty public constructor
    }

    /**
     * The id goes into the arguments Bundle because arguments survive the fragment being
     * recreated, while plain fields do not.
     */
    public static FilterFragment newInstance(@DrawableRes int drawableId) {
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DRAWABLE_ID, drawableId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageViewOverlay = (ImageView) inflater.inflate(R.layout.fragment_filter, container, false);
        // This expects the fragment to have been made through newInstance, and the layout's root
        // to be an ImageView.
        imageViewOverlay.setImageResource(getArguments().getInt(ARG_DRAWABLE_ID));
        return imageViewOverlay;
    }
}
