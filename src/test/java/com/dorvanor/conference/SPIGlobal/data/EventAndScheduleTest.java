package com.dorvanor.conference.SPIGlobal.data;

import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.repositories.EventsRepository;
import com.dorvanor.conference.SPIGlobal.repositories.SessionsRepository;
import com.dorvanor.conference.SPIGlobal.viewmodels.EventsViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.SessionViewModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** An event read from the database, its days, and its sessions split over those days. */
public class EventAndScheduleTest extends DataTest {

    private static final long DAY = 86400000L;
    /** summit27: 2027-01-14 09:00 to 2027-01-15 17:00 UTC. */
    private static final long SUMMIT_START = 1799917200000L, SUMMIT_END = 1800032400000L;

    private static Event event(String eventId) {
        EventsViewModel viewModel = new EventsViewModel();
        viewModel.init(new EventsRepository(null));
        return read(viewModel.getEventDetails(eventId));
    }

    private static List<String> ids(List<Session> sessions) {
        List<String> ids = new ArrayList<>();
        for (Session session : sessions) ids.add(session.getSessionId());
        return ids;
    }

    @Test
    public void seedSessionsFallOnTheEventsTwoDaysAndOneBeforeItOnNone() {
        // A session the evening before the event opens.
        Map<String, Object> early = new HashMap<>();
        early.put("title", "Early Registration");
        early.put("start_timestamp", SUMMIT_START - 12 * 3600000L);
        early.put("end_timestamp", SUMMIT_START - 11 * 3600000L);
        db("event-sessions/summit27/s0").setValue(early);

        Event summit = event(SUMMIT);
        assertEquals("SPI Global Summit 2027", summit.getEventName());
        assertEquals(1, summit.getEventDaySpan());
        assertEquals(Arrays.asList(SUMMIT_START, SUMMIT_START + DAY), summit.getTimestampList());

        SessionViewModel sessions = new SessionViewModel();
        sessions.init(new SessionsRepository(SUMMIT));
        ArrayList<Session> list = new ArrayList<>(read(sessions.getSessionsList()));
        HashMap<Integer, ArrayList<Session>> byDay = Session.retrieveSessionsSortedByDay(list, summit);

        assertEquals(2, byDay.size());
        assertEquals(Arrays.asList("s1", "s2", "s3"), ids(byDay.get(1)));
        assertEquals(Arrays.asList("s4", "s5"), ids(byDay.get(2)));
        assertEquals(Arrays.asList("s0", "s1", "s2", "s3", "s4", "s5"), ids(list));
        assertNull(list.get(0).getDayNumber());
        assertEquals(Arrays.asList("s4", "s5"), ids(Session.retrieveSessionFromSpecificDay(list, 2)));
    }

    @Test
    public void eventKeysAreMatchedLooselyTheDaysCountCalendarDaysAndAMissingEventIsNull() {
        // Three calendar days: 20:00 on the first to 08:00 on the third.
        Map<String, Object> fair = new HashMap<>();
        fair.put(" Name ", "Night Fair");
        fair.put("START_TIMESTAMP", SUMMIT_START + 11 * 3600000L);
        fair.put("end_timestamp", SUMMIT_START + DAY + 23 * 3600000L);
        fair.put("latitude", "not a number");
        db("events/fair27").setValue(fair);

        Event read = event("fair27");
        assertEquals("fair27", read.getEventId());
        assertEquals("Night Fair", read.getEventName());
        assertEquals(2, read.getEventDaySpan());
        long start = SUMMIT_START + 11 * 3600000L;
        assertEquals(Arrays.asList(start, start + DAY, start + 2 * DAY), read.getTimestampList());
        assertEquals(0.0, read.getEventLatitude(), 0);

        assertNull(event("nosuch27"));
    }
}
