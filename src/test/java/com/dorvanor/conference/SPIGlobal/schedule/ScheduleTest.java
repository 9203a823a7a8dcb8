/*
 * Checks the schedule tab of the signed-in Dashboard: one tab per event day, a pull to refresh
 * that rereads changed sessions, speaker names found past a page of users, and the filter screen's
 * track and recommended switches. Filter changes travel from ScheduleFilterActivity back to the
 * Dashboard through openFromDashboard and backToDashboard. The schedule fragment taken before the
 * filter screen is then read again. pullDown plays a finger's drag as raw touch events and then
 * calls the refresh listener itself.
 */
package com.dorvanor.conference.SPIGlobal.schedule;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.session.ScheduleFilterActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScheduleTest extends ScheduleAreaTest {

    @Test
    public void scheduleHasATabPerDayAndRefreshesOnAPull() {
        // A session the evening before the event opens falls on no day.
        db("event-sessions/summit27/s1/start_timestamp").setValue((Long) stored("events/summit27/start_timestamp") - 12 * 3600000L);
        Fragment schedule = openTab(signInToDashboard(), R.id.tab_schedule);
        TabLayout tabs = schedule.getView().findViewById(R.id.tabs);
        // Two event days give two tabs, labelled from Day 1.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Day 1", tabs.getTabAt(0).getText().toString());
        assertEquals(Arrays.asList("Data in Practice", "Panel: The Future of Work"), titles(dayList(schedule)));
        showDay(schedule, 2);
        assertEquals(Arrays.asList("Hands-on Cloud Workshop", "Designing for People"), titles(dayList(schedule)));

        // The title is changed only in the database; the list is read again after a pull and a
        // fresh selection of day 2.
        db("event-sessions/summit27/s5/title").setValue("Design Clinic");
        pullDown(schedule.getView().findViewById(R.id.swipe_refresh_layout_schedule));
        showDay(schedule, 2);
        assertEquals(Arrays.asList("Hands-on Cloud Workshop", "Design Clinic"), titles(dayList(schedule)));
    }

    @Test
    public void speakersPastAFullPageOfUsersAreNamedOnTheirSessions() {
        // The 120 users keyed between the speakers push uDan0004 past the first page of users; the
        // row must still name him.
        moreThanAPageOfUsersBetweenTheSpeakers();
        Fragment schedule = openTab(signInToDashboard(), R.id.tab_schedule);
        assertEquals("Dan Dizon", ((TextView) row(dayList(schedule), "Data in Practice").findViewById(R.id.text_session_speaker)).getText().toString());
    }

    @Test
    public void filterByTrackOrRecommendedShowsThoseAndSessionsOpenToAll() {
        // Signs in as a different user and stores the controller in the dashboard field, so that
        // openFromDashboard and backToDashboard act on this Dashboard.
        dashboard = dashboardControllerAs(BOB, BOB_CODE);
        Fragment schedule = openTab(dashboard.get(), R.id.tab_schedule);
        shadowOf(dashboard.get()).clickMenuItem(R.id.item_filter);
        ScheduleFilterActivity filter = openFromDashboard();
        RecyclerView tracks = filter.findViewById(R.id.recycler_view_tracks);
        // Rows: header, Main Stage, Workshop Room, footer.
        rowAt(tracks, 2).findViewById(R.id.switch_filter_track).performClick();
        shadowOf(filter).clickMenuItem(R.id.item_save);
        backToDashboard(filter);
        // All three day-1 sessions still show, while day 2 keeps only Hands-on Cloud Workshop.
        assertEquals(Arrays.asList("Opening Keynote", "Data in Practice", "Panel: The Future of Work"), titles(dayList(schedule)));
        showDay(schedule, 2);
        assertEquals(Arrays.asList("Hands-on Cloud Workshop"), titles(dayList(schedule)));

        // Recommended instead: the sessions of Bob's topics (Data, Cloud) and those open to all.
        shadowOf(dashboard.get()).clickMenuItem(R.id.item_filter);
        filter = openFromDashboard();
        tracks = filter.findViewById(R.id.recycler_view_tracks);
        // The Workshop Room switch is tapped again, and row 3, the footer, holds the recommended
        // toggle.
        rowAt(tracks, 2).findViewById(R.id.switch_filter_track).performClick();
        rowAt(tracks, 3).findViewById(R.id.switch_recommended_toggle).performClick();
        shadowOf(filter).clickMenuItem(R.id.item_save);
        backToDashboard(filter);
        showDay(schedule, 2);
        assertEquals(Arrays.asList("Hands-on Cloud Workshop"), titles(dayList(schedule)));
    }

    /**
     * A finger drags the list down and lets go: the spinner starts. On a phone the end of the
     * spinner's settling animation, drawn by the renderer that Robolectric does not run, tells the
     * listener; here that last step is the host's part.
     */
    private static void pullDown(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The finger moves every 30 pixels, 34 moves with y at 10, 40, up to 1000, each timed y
        // milliseconds after the press.
        for (int y = 10; y <= 1000; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        // The released drag must have started the spinner before the listener is called.
        assertTrue(layout.isRefreshing());
        // The listener the screen registered is read from the private mListener field and invoked
        // directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        idle();
        // The screen's refresh handling must have stopped the spinner by the time the reload
        // settles.
        assertFalse(layout.isRefreshing());
    }
}
