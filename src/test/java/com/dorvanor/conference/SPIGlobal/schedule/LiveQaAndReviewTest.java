/*
 * Exercises the Opening Keynote's details pages while signed in as uAlice01: the Live Q&A page at
 * index 1 and the review page at index 2. Writing a question or a review goes through a separate
 * screen, reached with openFromDashboard and ended with backToDashboard. After that the page must
 * be fetched again with currentPage, because the details pages are made anew when the screen
 * restarts. Lists are read through rowAt, so each row is scrolled into view and laid out before
 * its text is taken.
 */
package com.dorvanor.conference.SPIGlobal.schedule;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.review.WriteReviewActivity;
import com.dorvanor.conference.SPIGlobal.activities.session.WriteQuestionActivity;
import com.dorvanor.conference.SPIGlobal.models.EventRatings;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On a phone of today's height the details' pages have room for their lists. */
@Config(qualifiers = "h720dp")
public class LiveQaAndReviewTest extends ScheduleAreaTest {

    /**
     * The keynote's stored question. It starts with one like, and that like is the signed-in
     * user's, since its like button is selected.
     */
    private static final String SLIDES = "Will the slides be shared?";

    /** Each question shown, as "question (likes)". */
    private static List<String> questions(Fragment liveQa) {
        RecyclerView list = liveQa.getView().findViewById(R.id.recycler_view_session_questions);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            // Each entry pairs the question with its like count; the stored question, for example,
            // reads "Will the slides be shared? (1)".
            shown.add(((TextView) row.findViewById(R.id.text_question)).getText() + " ("
                    + ((TextView) row.findViewById(R.id.text_question_like_count)).getText() + ")");
        }
        return shown;
    }

    private static View likeButton(Fragment liveQa, String question) {
        RecyclerView list = liveQa.getView().findViewById(R.id.recycler_view_session_questions);
        // This loop has no bound and no end check: a question that is not in the list runs past
        // the last row and fails once rowAt returns no view, rather than with an assertion
        // message.
        for (int i = 0; ; i++) {
            View row = rowAt(list, i);
            if (question.equals(((TextView) row.findViewById(R.id.text_question)).getText().toString())) {
                return row.findViewById(R.id.image_button_question_like);
            }
        }
    }

    private Fragment keynoteDetails() {
        // Signs in anew, which also sets the dashboard field that openFromDashboard and
        // backToDashboard use.
        return openDetails(openTab(signInToDashboard(), R.id.tab_schedule), "Opening Keynote");
    }

    @Test
    public void askAQuestionAndLikeItAboveTheOthers() {
        Fragment details = keynoteDetails();
        Fragment liveQa = openPage(details, 1);
        assertEquals(Arrays.asList(SLIDES + " (1)"), questions(liveQa));
        assertTrue(likeButton(liveQa, SLIDES).isSelected());

        click(liveQa.getView().findViewById(R.id.text_write_question_button));
        WriteQuestionActivity write = openFromDashboard();
        ((EditText) write.findViewById(R.id.edit_text_question)).setText("Is there a recording?");
        // Posting is a menu item on the writing screen; the wait lets the write finish so the
        // screen is finishing, which backToDashboard asserts.
        shadowOf(write).clickMenuItem(R.id.item_post_question);
        wait(5);
        backToDashboard(write);
        liveQa = currentPage(details);
        // The new question is appended with no likes.
        assertEquals(Arrays.asList(SLIDES + " (1)", "Is there a recording? (0)"), questions(liveQa));

        // Alice takes her like from Bob's question and likes her own: it goes first.
        click(likeButton(liveQa, SLIDES));
        click(likeButton(liveQa, "Is there a recording?"));
        // The order follows the like counts, highest first. After the two taps the counts 1 and 0
        // have swapped, so the order flips.
        assertEquals(Arrays.asList("Is there a recording? (1)", SLIDES + " (0)"), questions(liveQa));
    }

    @Test
    public void aQuestionDeletedInTheDatabaseLeavesTheList() {
        Fragment liveQa = openPage(keynoteDetails(), 1);
        assertEquals(1, questions(liveQa).size());
        // Writing null removes the keynote's only question; idle lets the change reach the shown
        // list.
        db("event-session-questions/summit27/s1/-P8yAyr-Ykx9MZlyAN_m").setValue(null);
        idle();
        assertEquals(0, questions(liveQa).size());
    }

    @Test
    public void rewriteAReviewAndTheReviewTabShowsTheNewOne() {
        Map<String, Object> old = new HashMap<>();
        old.put("rating", 2);
        old.put("review", "Too long.");
        // Seeds an earlier keynote review by uAlice01, rated 2, so both the review page and the
        // writing screen start from it.
        db("event-session-ratings/summit27/s1/uAlice01").setValue(old);
        Fragment details = keynoteDetails();
        Fragment review = openPage(details, 2);
        assertEquals("Too long.", ((TextView) review.getView().findViewById(R.id.textview_review)).getText().toString());

        click(review.getView().findViewById(R.id.textview_write_review_button));
        WriteReviewActivity write = openFromDashboard();
        EditText text = write.findViewById(R.id.edit_text_review);
        // The writing screen is prefilled with the stored review.
        assertEquals("Too long.", text.getText().toString());
        text.setText("Worth every minute.");
        ((RatingBar) write.findViewById(R.id.rating_bar_review)).setRating(5);
        shadowOf(write).clickMenuItem(R.id.item_write_review);
        wait(4);
        // The screen hands back the review just sent (the review tab also rereads it on return).
        EventRatings handedBack = shadowOf(write).getResultIntent().getParcelableExtra("event_rating_object");
        assertEquals("Worth every minute.", handedBack.getReview());
        backToDashboard(write);
        review = currentPage(details);
        assertEquals("Worth every minute.", ((TextView) review.getView().findViewById(R.id.textview_review)).getText().toString());
        // The rating is compared exactly: the 5 set on the bar comes back as 5.0.
        assertEquals(5f, ((RatingBar) review.getView().findViewById(R.id.rating_bar_review)).getRating(), 0f);
        assertEquals("Worth every minute.", stored("event-session-ratings/summit27/s1/uAlice01/review"));
    }
}
