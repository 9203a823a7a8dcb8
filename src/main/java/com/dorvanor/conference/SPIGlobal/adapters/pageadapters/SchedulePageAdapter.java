/*
 * Adds no behaviour: PageAdapter holds the pages and titles, in the order added.
 */
package com.dorvanor.conference.SPIGlobal.adapters.pageadapters;

import android.support.v4.app.FragmentManager;

public class SchedulePageAdapter extends PageAdapter {
    public SchedulePageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
