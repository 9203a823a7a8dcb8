/*
 * Checks the feedback form, which opens only on the event's last day. The @Before moves the event
 * so today qualifies, and one test moves the end a day ahead to keep the form closed. The form
 * lists its questions grouped by category and will not submit until they are answered. Each answer
 * is stored under its question id, and the submission is counted in analytics before the screen
 * returns to Info. A second attempt is turned away. Typed and chosen answers must survive the
 * adapter binding its rows again.
 */
package com.dorvanor.conference.SPIGlobal.info;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.dorvanor.conference.SPIGlobal.AppTest;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.fragments.info.FeedbackFragment;
import com.dorvanor.conference.SPIGlobal.fragments.info.InfoFragment;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTest {

    private static final long DAY = 86_400_000L;

    /** The event began yesterday at this hour and ends now, so today is its last day. */
    @Before
    public void moveTheEventToItsLastDay() {
        long now = System.currentTimeMillis();
        db("events/summit27/start_timestamp").setValue(now - DAY);
        db("events/summit27/end_timestamp").setValue(now);
        // Lets the writes reach their listeners before any test opens the dashboard.
        idle();
    }

    @Test
    public void answerAndSubmitTheFeedbackFormOnce() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        click(dashboard, R.id.button_feedback_form);
        assertTrue(shown(dashboard) instanceof FeedbackFragment);
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_feedback_questions);
        // Grouped by category: General (a rating and a comment), then Sessions.
        assertEquals("How would you rate the event overall?", text(row(list, 0), R.id.text_question));
        assertEquals("What should we improve?", text(row(list, 1), R.id.text_question));
        assertEquals("Sessions", text(row(list, 2), R.id.text_question_category_header));

        // Submitting with nothing answered shows the requirements toast.
        shadowOf(dashboard).clickMenuItem(R.id.item_submit);
        idle();
        assertEquals(dashboard.getString(R.string.message_feedback_submission_requirements), toast());

        click(row(list, 0).findViewById(R.id.linear_layout_button_rating_4));
        ((EditText) row(list, 1).findViewById(R.id.edit_text_comments_suggestions)).setText("More coffee");
        click(row(list, 2).findViewById(R.id.linear_layout_button_rating_5));
        shadowOf(dashboard).clickMenuItem(R.id.item_submit);
        idle();
        // Database numbers read back as Long, hence 4L. Row 1 holds question fq3 and row 2 holds
        // fq2, so the display order follows category, not id.
        assertEquals(4L, stored("event-participant-feedback-responses/summit27/uAlice01/fq1/rating"));
        assertEquals("More coffee", stored("event-participant-feedback-responses/summit27/uAlice01/fq3/comment"));
        assertEquals(5L, stored("event-participant-feedback-responses/summit27/uAlice01/fq2/rating"));
        // The android counter is 1 after this single submission.
        assertEquals(1L, stored("event-analytics/summit27/feedback-form-responses/android"));
        wait(3);
        // After the wait the dashboard has gone back to Info by itself.
        assertTrue(shown(dashboard) instanceof InfoFragment);

        click(dashboard, R.id.button_feedback_form);
        wait(1);
        // A second open is refused because the answers are already stored, and Info stays shown.
        assertEquals("Your feedback has already been submitted", toast());
        assertTrue(shown(dashboard) instanceof InfoFragment);
    }

    @Test
    public void aCommentSurvivesItsRowBeingBoundAgain() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        click(dashboard, R.id.button_feedback_form);
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_feedback_questions);
        ((EditText) row(list, 1).findViewById(R.id.edit_text_comments_suggestions)).setText("More coffee");
        click(row(list, 0).findViewById(R.id.linear_layout_button_rating_2));
        // Forces every row to bind again. The typed comment and the chosen rating must come back
        // afterwards, not be lost with the old binding.
        list.getAdapter().notifyDataSetChanged();
        assertEquals("More coffee", text(row(list, 1), R.id.edit_text_comments_suggestions));
        assertTrue(row(list, 0).findViewById(R.id.linear_layout_button_rating_2).isSelected());
        // With rating 2 selected, label 1 is INVISIBLE, so it is hidden but keeps its space.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.text_rating_label_1).getVisibility());
    }

    @Test
    public void beforeTheLastDayTheFormStaysClosed() {
        // An end a day ahead means today is not the last day.
        db("events/summit27/end_timestamp")
                .setValue(System.currentTimeMillis() + DAY);
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        openDrawerEntry(dashboard, "Feedback Form");
        assertEquals("Feedback form will be available on the last day", toast());
        assertTrue(shown(dashboard) instanceof InfoFragment);
        // The refusal leaves Info shown and writes no responses.
        assertNull(stored("event-participant-feedback-responses/summit27/uAlice01"));
    }
}
