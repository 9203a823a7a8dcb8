/*
 * Adds no behaviour of its own: pages and titles come from PageAdapter's addFragment, in insertion
 * order.
 */
package com.dorvanor.conference.SPIGlobal.adapters.pageadapters;

import android.support.v4.app.FragmentManager;

public class ExhibitorsListPageAdapter extends PageAdapter {
    public ExhibitorsListPageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
