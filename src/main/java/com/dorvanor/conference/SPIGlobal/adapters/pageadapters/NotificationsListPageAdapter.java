/*
 * Adds nothing to PageAdapter; callers fill it with addFragment and each position shows its title.
 */
package com.dorvanor.conference.SPIGlobal.adapters.pageadapters;

import android.support.v4.app.FragmentManager;

public class NotificationsListPageAdapter extends PageAdapter {
    public NotificationsListPageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
