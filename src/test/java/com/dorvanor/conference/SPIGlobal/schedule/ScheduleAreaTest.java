package com.dorvanor.conference.SPIGlobal.schedule;

import android.app.Activity;
import android.content.Intent;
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
import com.dorvanor.conference.SPIGlobal.views.CustomDialog;

import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paths to the schedule, sessions and speakers screens, through the real screens from the start. */
public abstract class ScheduleAreaTest extends AppTest {

    /** The Dashboard, kept to move it to the background and back as the system does. */
    protected ActivityController<DashboardActivity> dashboard;
    private Intent opened;

    /** Alice, with her profile set up earlier, signs in and lands on the Dashboard. */
    protected DashboardActivity signInToDashboard() {
        dashboard = dashboardControllerAs(ALICE, ALICE_CODE);
        return dashboard.get();
    }

    /** 120 more attendees, whose keys lie between the speakers' (uCarol03 < uD000 < uDan0004). */
    protected static void moreThanAPageOfUsersBetweenTheSpeakers() {
        for (int i = 0; i < 120; i++) {
            db(String.format("users/uD%03d", i)).setValue(Collections.singletonMap("first_name", "Guest"));
        }
    }

    /** The screen the Dashboard opened; the Dashboard goes to the background. */
    protected <T extends Activity> T openFromDashboard() {
        opened = shadowOf(dashboard.get()).peekNextStartedActivity();
        dashboard.pause();
        T screen = next(dashboard.get());
        dashboard.stop();
        idle();
        return screen;
    }

    /** After {@code screen} finished, the Dashboard comes back with its result. */
    protected void backToDashboard(Activity screen) {
        assertTrue(screen.isFinishing());
        dashboard.restart();
        shadowOf(dashboard.get()).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        dashboard.resume();
        idle();
    }

    /** Taps a bottom tab (tab_schedule, tab_my_agenda) and returns the screen it shows. */
    protected static Fragment openTab(DashboardActivity dashboard, int tabId) {
        click(dashboard, tabId);
        return shown(dashboard);
    }

    /** Taps the schedule's tab of a day (1-based) and lets the pager settle. */
    protected static void showDay(Fragment schedule, int day) {
        ((TabLayout) schedule.getView().findViewById(R.id.tabs)).getTabAt(day - 1).select();
        wait(1);
    }

    /** The day's list screen the schedule's (or My Agenda's) pager shows. */
    protected static Fragment dayFragment(Fragment schedule) {
        ViewPager pager = schedule.getView().findViewById(R.id.viewpager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /** Taps a button (text_button_positive / _negative) of the dialog that {@code host} shows. */
    protected static void answerDialog(Fragment host, int buttonId) {
        for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
            if (fragment instanceof CustomDialog) {
                click(((CustomDialog) fragment).getDialog().findViewById(buttonId));
                return;
            }
        }
        throw new AssertionError("No dialog shown");
    }

    /** From the schedule, opens the details of a session on the day shown. */
    protected Fragment openDetails(Fragment schedule, String title) {
        click(row(dayList(schedule), title).findViewById(R.id.image_button_view_session_details));
        return shown(dashboard.get());
    }

    /** Taps a tab (0-based) of a details screen and returns the page it shows. */
    protected static Fragment openPage(Fragment details, int index) {
        ((TabLayout) details.getView().findViewById(R.id.tabs)).getTabAt(index).select();
        wait(1);
        return currentPage(details);
    }

    /** The page a details screen shows (its pages are made anew each time the screen starts). */
    protected static Fragment currentPage(Fragment details) {
        ViewPager pager = details.getView().findViewById(R.id.viewpager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /** The session list of the day the schedule's pager shows. */
    protected static RecyclerView dayList(Fragment schedule) {
        return dayFragment(schedule).getView().findViewById(R.id.recycler_view_sessions);
    }

    /** The titles of the session rows a list shows, scrolling through it as a user does. */
    protected static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) rowAt(list, i).findViewById(R.id.text_session_name)).getText().toString());
        }
        return titles;
    }

    protected static View rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    protected static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            if (title.equals(((TextView) row.findViewById(R.id.text_session_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("No row " + title + " in " + titles(list));
    }
}
