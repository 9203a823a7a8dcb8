/*
 * Hosts a tabbed list of notifications: a ViewPager fed by a NotificationsListPageAdapter, with a
 * TabLayout that mirrors its pages. onCreate wires up the views, the toolbar and a static weak
 * reference to the running instance, and onStart then builds the pages. The Announcements tab is
 * always present. The Activities tab is added only when the newsfeed preference is enabled, so the
 * pager holds one or two pages.
 */
package com.dorvanor.conference.SPIGlobal.activities.notifications;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.pageadapters.NotificationsListPageAdapter;
import com.dorvanor.conference.SPIGlobal.fragments.notifications.ActivitiesListFragment;
import com.dorvanor.conference.SPIGlobal.fragments.notifications.AnnouncementListFragment;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.themed.ThemedActivity;

import java.lang.ref.WeakReference;

public class MainNotificationActivity extends ThemedActivity {

    private Context mContext;

    private NotificationsListPageAdapter notificationsListPageAdapter;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    /**
     * Static so that other code can reach the live activity, and weak so that it does not keep a
     * destroyed activity from being garbage collected.
     */
    public static WeakReference<MainNotificationActivity> mainNotificationActivityWeakReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_notification);

        mContext = this;
        mainNotificationActivityWeakReference = new WeakReference<>(this);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);

        mToolbar = SystemUtils.setupToolbar(this, true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the result to cancelled before going back, so a caller that started this
                // activity for a result sees RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the adapter and tabs are rebuilt each time the activity returns
        // to the foreground, which picks up a changed newsfeed preference.
        setupViewPager(mViewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        notificationsListPageAdapter = new NotificationsListPageAdapter(getSupportFragmentManager());

        notificationsListPageAdapter.addFragment(AnnouncementListFragment.newInstance(), "Announcements");

        if (ConstantsHelper.getPrefsNewsfeedEnabled(mContext)) {
            notificationsListPageAdapter.addFragment(ActivitiesListFragment.newInstance(), "Activities");
        }

        notificationsListPageAdapter.notifyDataSetChanged();

        viewPager.setAdapter(notificationsListPageAdapter);
        // Called after setAdapter so the tabs are created from the adapter's page titles.
        mTabLayout.setupWithViewPager(viewPager);
    }

}
