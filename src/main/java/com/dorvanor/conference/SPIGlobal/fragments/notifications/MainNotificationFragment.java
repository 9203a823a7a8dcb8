/*
 * Builds a tab pager of notification lists. Views are found in onCreateView, but the adapter is
 * made in onStart, so each start replaces the pages with new fragments in the child fragment
 * manager. The Activities tab exists only while the newsfeed preference is on.
 */
package com.dorvanor.conference.SPIGlobal.fragments.notifications;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.pageadapters.NotificationsListPageAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

import java.lang.ref.WeakReference;

/**
 * The Dashboard's notifications screen, one tab per list. The static weak reference lets the push
 * service see whether this screen is open without keeping a removed fragment in memory.
 */
public class MainNotificationFragment extends ThemedFragment {

    /**
     * Assigned on each onCreateView. Readers must check get() for null, since the fragment may
     * already have been collected.
     */
    public static WeakReference<MainNotificationFragment> mainNotificationFragmentWeakReference;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    public MainNotificationFragment() {
        // Required empty public constructor
    }

    public static MainNotificationFragment newInstance() {
        return new MainNotificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_notification, container, false);

        mainNotificationFragmentWeakReference = new WeakReference<>(this);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_notifications), false);

        mViewPager = view.findViewById(R.id.viewpager);
        mTabLayout = view.findViewById(R.id.tabs);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilt on every start, so a change to the newsfeed preference shows on return.
        setupViewPager(mViewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the pages are nested inside this fragment.
        NotificationsListPageAdapter notificationsListPageAdapter = new NotificationsListPageAdapter(getChildFragmentManager());

        // Announcements is always tab 0. Activities becomes tab 1 only when the preference allows
        // it.
        notificationsListPageAdapter.addFragment(AnnouncementListFragment.newInstance(), "Announcements");

        if (ConstantsHelper.getPrefsNewsfeedEnabled(getActivity())) {
            notificationsListPageAdapter.addFragment(ActivitiesListFragment.newInstance(), "Activities");
        }

        notificationsListPageAdapter.notifyDataSetChanged();

        viewPager.setAdapter(notificationsListPageAdapter);
        // Tab labels come from the adapter's getPageTitle, which returns the titles given to
        // addFragment.
        mTabLayout.setupWithViewPager(viewPager);
    }

}
