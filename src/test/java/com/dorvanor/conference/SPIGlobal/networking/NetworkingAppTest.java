package com.dorvanor.conference.SPIGlobal.networking;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.AppTest;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.SPIGlobal.fragments.networking.NetworkingFragment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Reaches the profile and networking screens through the real ones, from the start. */
public abstract class NetworkingAppTest extends AppTest {

    protected static final String EVENT = "summit27";
    /** Seed account in both events, a speaker, with Instagram linked. */
    protected static final String CAROL = "carol@example.com", CAROL_CODE = "CAROL3";

    /** Taps a switch or check box (they toggle themselves; no click listener needed). */
    protected static void toggle(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps a toolbar menu item of the shown screen. */
    protected static void menu(android.app.Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected static <T extends Fragment> T shown(DashboardActivity dashboard, Class<T> type) {
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
        }
        throw new AssertionError("Not shown: " + type.getSimpleName());
    }

    /** Bob (networking on, Carol his favourite) opens the Networking lists from the drawer. */
    protected static DashboardActivity bobsNetworkingLists() {
        DashboardActivity dashboard = dashboardAs(BOB, BOB_CODE);
        openDrawerEntry(dashboard, "Networking");
        shown(dashboard, NetworkingFragment.class);
        return dashboard;
    }

    /** The list on tab {@code tab} (0 all, 1 favourites) of the Networking screen. */
    protected static RecyclerView list(DashboardActivity dashboard, int tab) {
        ((TabLayout) dashboard.findViewById(R.id.tabs)).getTabAt(tab).select();
        idle();
        ViewPager pager = dashboard.findViewById(R.id.viewpager);
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab);
        return page.getView().findViewById(R.id.recycler_user_list);
    }

    /** The names on the list's rows, top to bottom, as scrolling through it shows them. */
    @SuppressWarnings("unchecked")
    protected static List<String> names(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.text_person_name)).getText().toString());
        }
        return names;
    }

    /** Taps the row of {@code name} and returns the profile it opens. */
    protected static ViewProfileActivity openProfile(DashboardActivity dashboard, RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_person_name)).getText().toString().startsWith(name)) {
                click(row);
                return next(dashboard);
            }
        }
        throw new AssertionError(name + " not shown in " + names(list));
    }

    /** Hands the result of {@code child}, once it finished, back to {@code parent}, as the system does. */
    protected static void back(android.app.Activity parent, android.app.Activity child) {
        if (!child.isFinishing()) {
            throw new AssertionError(child.getClass().getSimpleName() + " did not close");
        }
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The user's own profile, opened from Info's menu. */
    protected static DashboardActivity ownProfile(DashboardActivity dashboard) {
        openDrawerEntry(dashboard, "Info");
        menu(dashboard, R.id.item_view_profile);
        return dashboard;
    }

    /** The row of the topic {@code name} in a topics list. */
    protected static View topic(RecyclerView topics, String name) {
        for (int i = 0; i < topics.getChildCount(); i++) {
            if (name.contentEquals(((TextView) topics.getChildAt(i).findViewById(R.id.text_keyword_name)).getText())) {
                return topics.getChildAt(i);
            }
        }
        throw new AssertionError("No topic " + name);
    }
}
