/*
 * Reads an event through EventsViewModel and EventsRepository from the test database and checks
 * how its fields are mapped. Keys match despite case and surrounding spaces, and the day span and
 * per-day timestamps count calendar days. A non-numeric latitude reads as 0.0, and an absent event
 * reads as null.
 */
package com.dorvanor.conference.SPIGlobal.data;

import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.repositories.EventsRepository;
import com.dorvanor.conference.SPIGlobal.viewmodels.EventsViewModel;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** An event read from the database and its days. */
public class EventAndScheduleTest extends DataTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;
    /** 2027-01-14 09:00 UTC. */
    private static final long SUMMIT_START = 1799917200000L;

    private static Event event(String eventId) {
        EventsViewModel viewModel = new EventsViewModel();
        viewModel.init(new EventsRepository(null));
        return read(viewModel.getEventDetails(eventId));
    }

    @Test
    public void eventKeysAreMatchedLooselyTheDaysCountCalendarDaysAndAMissingEventIsNull() {
        // Three calendar days: 20:00 on the first to 08:00 on the third.
        Map<String, Object> fair = new HashMap<>();
        fair.put(" Name ", "Night Fair");
        // 09:00 + 11 h gives a start of 20:00 on day one. The end, 09:00 + 1 day + 23 h, falls at
        // 08:00 on day three. That is only 36 h, but it touches three calendar days, so the span
        // is 2 and there are three timestamps, each a day apart at 20:00.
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
        // The latitude string cannot be parsed as a number, so it reads as 0.0.
        assertEquals(0.0, read.getEventLatitude(), 0);

        assertNull(event("nosuch27"));
    }
}
