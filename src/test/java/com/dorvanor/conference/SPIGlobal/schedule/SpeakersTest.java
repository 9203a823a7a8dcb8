/*
 * Follows the drawer's Speakers entry to a speaker's screen, and from there to the speaker's
 * sessions, a session's details and a speaker review. openSpeaker signs in first, so each test
 * runs on a fresh Dashboard kept in the dashboard field. Lists are scanned row by row through
 * rowAt, and each screen reached by a tap is read with shown. The review is written in
 * WriteReviewActivity and checked on the speaker's page 1 and in the database, where the speaker's
 * ratings count becomes 1.
 */
package com.dorvanor.conference.SPIGlobal.schedule;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.review.WriteReviewActivity;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The taller screen gives the speaker and session pages room to lay out their lists.
 */
@Config(qualifiers = "h720dp")
public class SpeakersTest extends ScheduleAreaTest {

    /** Opens the drawer's Speakers entry and taps a speaker. */
    private Fragment openSpeaker(String name) {
        Menu drawer = ((NavigationView) signInToDashboard().findViewById(R.id.navigation_view)).getMenu();
        // The loop does not stop at the match; it goes on through every drawer item.
        for (int i = 0; i < drawer.size(); i++) {
            if ("Speakers".equals(drawer.getItem(i).getTitle().toString())) {
                // Runs the item's action as a tap on it would, which shows the speakers list.
                drawer.performIdentifierAction(drawer.getItem(i).getItemId(), 0);
            }
        }
        // The list is read from the fragment the Dashboard now shows.
        RecyclerView speakers = shown(dashboard.get()).getView().findViewById(R.id.recycler_view_list);
        for (int i = 0; i < speakers.getAdapter().getItemCount(); i++) {
            View row = rowAt(speakers, i);
            if (name.equals(((TextView) row.findViewById(R.id.text_person_name)).getText().toString())) {
                click(row);
                return shown(dashboard.get());
            }
        }
        // Reached only when no row's name matches.
        throw new AssertionError("No speaker " + name);
    }

    @Test
    public void aSpeakersSessionsOpenWithTheirTopics() {
        Fragment speaker = openSpeaker("Carol Castillo");
        assertEquals("Carol Castillo", text(speaker, R.id.text_person_name));
        // Page 0 is the speaker's details, holding the biography and the button to the speaker's
        // sessions.
        Fragment details = openPage(speaker, 0);
        assertEquals("Carol leads data strategy at Fabrikam.", text(details, R.id.textview_speaker_biography));

        click(details.getView().findViewById(R.id.textview_go_to_session_button));
        RecyclerView sessions = shown(dashboard.get()).getView().findViewById(R.id.recycler_view_sessions);
        // The speaker's sessions, in this order.
        assertEquals(Arrays.asList("Opening Keynote", "Panel: The Future of Work", "Designing for People"), titles(sessions));
        click(row(sessions, "Panel: The Future of Work").findViewById(R.id.image_button_view_session_details));
        Fragment session = shown(dashboard.get());
        assertEquals("Panel: The Future of Work", text(session, R.id.text_session_name));
        assertEquals("Leadership, Design", text(openPage(session, 0), R.id.text_session_related_topics));
    }

    @Test
    public void aSpeakerWithoutAProfileOnTheSameSessionsLeavesTheListWhole() {
        // A guest speaker on the keynote has a photo but no user record.
        db("event-speakers/summit27/uGuest09/session_ids/s1").setValue(true);
        FirebaseStorage.getInstance("gs://storage-bucket.example").getReference()
                .child("events/summit27/speakers/uGuest09.jpg").putBytes(new byte[]{1}, null);
        click(openPage(openSpeaker("Carol Castillo"), 0).getView().findViewById(R.id.textview_go_to_session_button));
        RecyclerView sessions = shown(dashboard.get()).getView().findViewById(R.id.recycler_view_sessions);
        assertEquals(Arrays.asList("Opening Keynote", "Panel: The Future of Work", "Designing for People"), titles(sessions));
        // The keynote still names only the one speaker with a profile, and the list keeps all
        // three sessions.
        assertEquals("Carol Castillo", text(row(sessions, "Opening Keynote"), R.id.text_session_speaker));
    }

    @Test
    public void speakersPastAFullPageOfUsersAreListed() {
        // uDan0004 sorts after the 120 added users, so he lies beyond the first page of users.
        moreThanAPageOfUsersBetweenTheSpeakers();
        assertEquals("Dan Dizon", text(openSpeaker("Dan Dizon"), R.id.text_person_name));
    }

    @Test
    public void reviewASpeaker() {
        Fragment speaker = openSpeaker("Dan Dizon");
        // Page 1 is the speaker's review page.
        click(openPage(speaker, 1).getView().findViewById(R.id.textview_write_review_button));
        WriteReviewActivity write = openFromDashboard();
        ((EditText) write.findViewById(R.id.edit_text_review)).setText("Clear and practical.");
        ((RatingBar) write.findViewById(R.id.rating_bar_review)).setRating(4);
        shadowOf(write).clickMenuItem(R.id.item_write_review);
        wait(4);
        backToDashboard(write);
        // The review page is selected again so the text shown after the return can be read.
        assertEquals("Clear and practical.", text(openPage(speaker, 1), R.id.textview_review));
        assertEquals("Clear and practical.", stored("event-speaker-ratings/summit27/uDan0004/uAlice01/review"));
        // One review makes the stored count 1, as a Long.
        assertEquals(1L, stored("event-speakers/summit27/uDan0004/ratings_count"));
    }
}
