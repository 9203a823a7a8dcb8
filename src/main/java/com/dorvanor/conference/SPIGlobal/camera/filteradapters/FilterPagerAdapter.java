/*
 * Pages through five filter overlays with a FragmentStatePagerAdapter. Each page gets a
 * FilterFragment built from the drawable at its position, and its title comes from the parallel
 * title array.
 */
package com.dorvanor.conference.SPIGlobal.camera.filteradapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.camera.FilterFragment;

public class FilterPagerAdapter extends FragmentStatePagerAdapter {

    private Context mContext;

    /**
     * Page order and count come from this array, and index 0 is the transparent placeholder used
     * for no filter. filterTitles must keep the same length and order, because both arrays are
     * indexed by the same position.
     */
    private final int[] filterDrawables = new int[]{R.drawable.img_transparent_placeholder,
            R.drawable.img_photo_filter_1,
            R.drawable.img_photo_filter_2,
            R.drawable.img_photo_filter_3,
            R.drawable.img_photo_filter_4};

    private final String[] filterTitles = new String[]{"NONE",
            "FILTER1",
            "FILTER2",
            "FILTER3",
            "FILTER4"};

    ViewPager viewPager;

    public FilterPagerAdapter(Context context, FragmentManager supportFragmentManager) {
        super(supportFragmentManager);
        mContext = context;
    }

    @Override
    public int getCount() {
        return filterDrawables.length;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager calls this whenever it needs a page, and a new fragment is built for that
        // drawable. Positions outside 0 to 4 throw ArrayIndexOutOfBoundsException.
        return FilterFragment.newInstance(filterDrawables[position]);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return filterTitles[position];
    }


    /**
     * Returns the overlay drawable for a page index; for example, 1 gives img_photo_filter_1. An
     * index outside 0 to 4 throws.
     */
    public int getDrawableId(int index) {
        return filterDrawables[index];
    }


    public int getFilterDrawableId(int position) {
        return filterDrawables[position];
    }


}
