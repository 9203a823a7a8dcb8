/*
 * Drives joining and leaving sessions through the real schedule, My Agenda and details screens
 * while signed in as uAlice01. Each test checks both the join button's selected state and the
 * database. A join or leave is a tap on the session's join button, then a tap on a button of the
 * dialog that answerDialog finds among the host fragment's children. The refusal test first
 * rewrites the event and session times relative to the clock, so that the overlap and too-late
 * rules can fire.
 */
package com.dorvanor.conference.SPIGlobal.schedule;

import android.support.v4.app.Fragment;
import android.view.View;

import com.dorvanor.conference.SPIGlobal.R;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JoinSessionTest extends ScheduleAreaTest {

    /**
     * The participant record of uAlice01 under s2. Seeding it with a type of reserved makes s2
     * start out joined.
     */
    private static final String ALICE_S2 = "event-session-participants/summit27/s2/uAlice01";

    private static View joinButton(Fragment schedule, String title) {
        // Looks only on the day the schedule's pager shows; row throws an AssertionError listing
        // the shown titles when no row matches.
        return row(dayList(schedule), title).findViewById(R.id.image_button_join_session);
    }

    private static void moveTo(String session, long start) {
        // Every moved session lasts 30 minutes: a start of now plus half an hour gives an end of
        // now plus an hour.
        db("event-sessions/summit27/" + session + "/start_timestamp").setValue(start);
        db("event-sessions/summit27/" + session + "/end_timestamp").setValue(start + 30 * 60000L);
    }

    /** Near midnight the sessions of the next hour may fall on two days. */
    private static View joinButtonOnAnyDay(Fragment schedule, String title) {
        // The loop has no upper bound: it ends on a match, or with an exception once showDay asks
        // for a tab past the last day, because TabLayout.getTabAt returns null there.
        for (int day = 1; ; day++) {
            showDay(schedule, day);
            if (titles(dayList(schedule)).contains(title)) {
                return joinButton(schedule, title);
            }
        }
    }

    @Before
    public void moveTheSummitAhead() {
        summitAhead();
    }

    @Test
    public void joinFromTheScheduleShowsInMyAgendaAndLeavingThereTakesItOut() {
        Fragment schedule = openTab(signInToDashboard(), R.id.tab_schedule);
        click(joinButton(schedule, "Data in Practice"));
        // The positive button confirms the join; nothing is stored until it is tapped.
        answerDialog(dayFragment(schedule), R.id.text_button_positive);
        assertNotNull(stored("event-participant-sessions/summit27/uAlice01/s2"));
        assertTrue(joinButton(schedule, "Data in Practice").isSelected());

        // My Agenda opens on the same Dashboard that the sign-in kept in the dashboard field.
        Fragment agenda = openTab(dashboard.get(), R.id.tab_my_agenda);
        // Sessions open to all are in everyone's agenda.
        assertEquals(Arrays.asList("Opening Keynote", "Data in Practice", "Panel: The Future of Work"), titles(dayList(agenda)));
        click(joinButton(agenda, "Data in Practice"));
        answerDialog(dayFragment(agenda), R.id.text_button_positive);
        // After leaving, the record under the session's participants is gone.
        assertNull(stored(ALICE_S2));
        // The joined session leaves the list while the two sessions open to all stay.
        assertEquals(Arrays.asList("Opening Keynote", "Panel: The Future of Work"), titles(dayList(agenda)));
    }

    @Test
    public void cancellingEitherDialogKeepsTheSessionAsItWas() {
        // s2 starts out reserved, so the first tap opens a leave dialog, which is then cancelled.
        db(ALICE_S2).setValue(Collections.singletonMap("type", "reserved"));
        Fragment schedule = openTab(signInToDashboard(), R.id.tab_schedule);
        assertTrue(joinButton(schedule, "Data in Practice").isSelected());
        click(joinButton(schedule, "Data in Practice"));
        answerDialog(dayFragment(schedule), R.id.text_button_negative);
        assertTrue(joinButton(schedule, "Data in Practice").isSelected());
        assertNotNull(stored(ALICE_S2));

        // Day 2 holds s5, which is not joined; cancelling its join dialog must store nothing.
        showDay(schedule, 2);
        click(joinButton(schedule, "Designing for People"));
        answerDialog(dayFragment(schedule), R.id.text_button_negative);
        assertFalse(joinButton(schedule, "Designing for People").isSelected());
        assertNull(stored("event-session-participants/summit27/s5/uAlice01"));
    }

    @Test
    public void joiningIsRefusedOverAJoinedSessionAndTenMinutesBeforeTheStart() {
        // Times are absolute milliseconds taken from the clock; an hour is 3,600,000.
        long now = System.currentTimeMillis(), hour = 3600000L;
        // The event runs from an hour ago: a session starts in 10 1/2 minutes, one within Alice's
        // joined one, one as it ends.
        db("events/summit27/start_timestamp").setValue(now - hour);
        db("events/summit27/end_timestamp").setValue(now + 2 * hour);
        // s2, reserved below, runs from now+30 to now+60 minutes.
        moveTo("s2", now + hour / 2);
        // s3 runs from now+60 to now+90 minutes, so it starts at the same millisecond that s2
        // ends.
        moveTo("s3", now + hour);
        // s4 runs from now+45 to now+75 minutes, so it starts inside s2 and is refused as
        // overlapping.
        moveTo("s4", now + hour * 3 / 4);
        // s5 starts 10 minutes 30 seconds from now and is refused as too late.
        moveTo("s5", now + 10 * 60000L + 30000L);
        // Because the panel is not open to all, it is not already in the agenda, so joining it
        // goes through the dialog and stores a record.
        db("event-sessions/summit27/s3/is_open_to_all").setValue(false);
        db(ALICE_S2).setValue(Collections.singletonMap("type", "reserved"));
        Fragment schedule = openTab(signInToDashboard(), R.id.tab_schedule);

        // Depending on the hour, these sessions can sit on either day, so each one is looked up
        // across the days.
        click(joinButtonOnAnyDay(schedule, "Hands-on Cloud Workshop"));
        assertEquals("This session overlaps a session in your agenda.", toast());
        click(joinButtonOnAnyDay(schedule, "Designing for People"));
        assertEquals("It is too late to join this session.", toast());
        // A refused join shows only a toast: no dialog fragment is added to the day's list.
        assertTrue(dayFragment(schedule).getChildFragmentManager().getFragments().isEmpty());
        assertNull(stored("event-participant-sessions/summit27/uAlice01/s5"));
        assertNull(stored("event-participant-sessions/summit27/uAlice01/s4"));

        // Neither the joined session that ends as it starts nor s4, not joined, blocks it.
        click(joinButtonOnAnyDay(schedule, "Panel: The Future of Work"));
        answerDialog(dayFragment(schedule), R.id.text_button_positive);
        assertNotNull(stored("event-participant-sessions/summit27/uAlice01/s3"));
    }

    @Test
    public void joinAndLeaveFromTheDetails() {
        Fragment details = openDetails(openTab(signInToDashboard(), R.id.tab_schedule), "Data in Practice");
        // The same button view is tapped twice, so its selected state shows the join and then the
        // leave in place.
        View join = details.getView().findViewById(R.id.image_button_join_session);
        click(join);
        answerDialog(details, R.id.text_button_positive);
        assertTrue(join.isSelected());
        assertNotNull(stored("event-participant-sessions/summit27/uAlice01/s2"));
        click(join);
        answerDialog(details, R.id.text_button_positive);
        assertNull(stored("event-participant-sessions/summit27/uAlice01/s2"));
        assertEquals(false, join.isSelected());
    }
}
