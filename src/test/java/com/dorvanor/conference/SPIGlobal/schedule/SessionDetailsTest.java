/*
 * Opens a session's details from the schedule and checks its header, its tabs, the Details page
 * and the add-to-calendar intent. It also checks that a session marked not ratable loses its
 * review tab. Pages are picked by 0-based index with openPage, which selects the tab and waits
 * before reading the pager.
 */
package com.dorvanor.conference.SPIGlobal.schedule;

import android.content.Intent;
import android.provider.CalendarContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.fragments.session.SessionLiveQaFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionDetailsTest extends ScheduleAreaTest {

    /**
     * Reads the speakers' names in list order, scrolling to each row and laying it out before
     * reading it, as rowAt does.
     */
    private static List<String> speakerNames(Fragment page) {
        RecyclerView speakers = page.getView().findViewById(R.id.recycler_view_session_speakers);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < speakers.getAdapter().getItemCount(); i++) {
            speakers.scrollToPosition(i);
            idle();
            names.add(((TextView) speakers.getLayoutManager().findViewByPosition(i).findViewById(R.id.text_person_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void detailsShowTheSessionItsSpeakersAndAddItToTheCalendar() {
        Fragment schedule = openTab(signInToDashboard(), R.id.tab_schedule);
        Fragment details = openDetails(schedule, "Panel: The Future of Work");
        assertEquals("Panel: The Future of Work", text(details, R.id.text_session_name));
        assertEquals("Main Stage", text(details, R.id.text_session_tag));
        TabLayout tabs = details.getView().findViewById(R.id.tabs);
        // A ratable session shows these three tabs in this order.
        assertEquals(Arrays.asList("Details", "Live Q&A", "My Review"),
                Arrays.asList(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));

        Fragment info = openPage(details, 0);
        // Checks the venue and the 60 at the start of the line, leaving whatever follows
        // unchecked.
        assertTrue(text(info, R.id.text_session_venue_duration).startsWith("Main Hall - 60"));
        assertEquals("Carol and Dan on teams, tools and change.", text(info, R.id.text_session_summary));
        assertEquals("Leadership, Design", text(info, R.id.text_session_related_topics));
        assertEquals(Arrays.asList("Carol Castillo", "Dan Dizon"), speakerNames(info));

        // The calendar button starts an activity from the Dashboard, and the shadow records it for
        // the checks below.
        click(details.getView().findViewById(R.id.button_add_to_calendar));
        Intent calendar = shadowOf(dashboard.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Panel: The Future of Work", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // The begin time must be the session's stored start; a missing extra would read as 0 and
        // fail.
        assertEquals(stored("event-sessions/summit27/s3/start_timestamp"), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void aSessionThatCannotBeRatedHasNoReviewTabAndOpensLiveQa() {
        // s2 is marked not ratable before sign-in, so its details screen is built without the
        // review tab.
        db("event-sessions/summit27/s2/is_ratable").setValue(false);
        Fragment details = openDetails(openTab(signInToDashboard(), R.id.tab_schedule), "Data in Practice");
        assertEquals(2, ((TabLayout) details.getView().findViewById(R.id.tabs)).getTabCount());
        assertTrue(openPage(details, 1) instanceof SessionLiveQaFragment);
        // Selecting page 1 moves the pager there, and that page is Live Q&A, not a review.
        assertEquals(1, ((ViewPager) details.getView().findViewById(R.id.viewpager)).getCurrentItem());
    }
}
