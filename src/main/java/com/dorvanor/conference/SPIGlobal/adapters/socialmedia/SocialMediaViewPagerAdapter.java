/*
 * Adds nothing to PageAdapter, which comes from the other package. Callers fill it with
 * addFragment, and each position shows its title.
 */
package com.dorvanor.conference.SPIGlobal.adapters.socialmedia;

import android.support.v4.app.FragmentManager;

import com.dorvanor.conference.SPIGlobal.adapters.pageadapters.PageAdapter;

public class SocialMediaViewPagerAdapter extends PageAdapter {
    public SocialMediaViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
