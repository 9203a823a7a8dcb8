/*
 * Checks two dashboard reactions to live database changes for the signed-in participant. The first
 * is a snackbar stating the points earned or lost when a points record is added or changed. Points
 * already present when the dashboard opens, zero-value records and records that arrive with the
 * points preference off all leave no snackbar. The second is the party feature, driven by the
 * event's is_party_feature_enabled flag: the Party page flips between black and white at each 100
 * ms step while the flag is on. The dashboard also shows a dark overlay that turns cyan with a
 * bulb, then hides. later advances the main looper's clock so these timed steps can be checked one
 * at a time.
 */
package com.dorvanor.conference.SPIGlobal.dashboard;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.fragments.PartyFeatureFragment;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PointsAndPartyTest extends DashboardAppTest {

    /**
     * Fully opaque ARGB colours, compared with the int a ColorDrawable returns.
     */
    private static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

    @Test
    public void newAndChangedPointsShowWhatWasEarnedOrLost() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        // Her earlier points are old news.
        assertNull(snackbar(dashboard));

        // A new record worth 10 gives the earned message with that amount.
        DatabaseReference points = givePoints(10);
        assertEquals("You earned 10 points!", snackbar(dashboard));

        // Changing the value of the same record to -3 gives the loss message with the amount 3.
        points.child("value").setValue(-3);
        wait(1);
        assertEquals("You lost 3 points.", snackbar(dashboard));
    }

    @Test
    public void noPointsSnackbarForNothingOrWhenSwitchedOff() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        // A record worth 0 earns nothing, so no snackbar appears.
        givePoints(0);
        assertNull(snackbar(dashboard));

        // With the preference off, even a 10-point record stays silent.
        ConstantsHelper.setPrefsPointsNotification(dashboard, false);
        givePoints(10);
        assertNull(snackbar(dashboard));
    }

    @Test
    public void earlierPointsStayQuietAfterLeavingAndComingBackQuickly() {
        ActivityController<DashboardActivity> dashboard = dashboardControllerAs(ALICE, ALICE_CODE);
        // Away and back twice before her points have been counted again.
        dashboard.pause().stop().restart().start().resume();
        dashboard.pause().stop().restart().start().resume();
        idle();
        assertNull(snackbar(dashboard.get()));
    }

    @Test
    public void partyPageStrobesWhileThePartyIsOn() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        openDrawerEntry(dashboard, "Party");
        View page = shown(dashboard).getView();
        assertTrue(shown(dashboard) instanceof PartyFeatureFragment);

        // The warning first; the party has not started.
        click(appDialog().findViewById(R.id.text_button_positive));
        assertEquals(View.VISIBLE, page.findViewById(R.id.textview_placeholder).getVisibility());

        partyFlag().setValue(true);
        idle();
        assertEquals(View.GONE, page.findViewById(R.id.textview_placeholder).getVisibility());
        // Each 100 ms step flips the page background: black, then white, then black.
        later(100);
        assertEquals(BLACK, background(page));
        later(100);
        assertEquals(WHITE, background(page));
        later(100);
        assertEquals(BLACK, background(page));

        partyFlag().setValue(false);
        idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.textview_placeholder).getVisibility());
        // Once the flag is off, the background rests on white and is still white 500 ms later.
        later(500);
        assertEquals(WHITE, background(page));
    }

    @Test
    public void partyOnFromTheStartStopsStrobingWhenTurnedOff() {
        // The flag is set before the dashboard opens, so the page strobes as soon as the warning
        // is dismissed.
        partyFlag().setValue(true);
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        openDrawerEntry(dashboard, "Party");
        View page = shown(dashboard).getView();
        click(appDialog().findViewById(R.id.text_button_positive));
        later(100);
        assertEquals(BLACK, background(page));

        partyFlag().setValue(false);
        idle();
        later(100);
        assertEquals(WHITE, background(page));
        // Two further steps stay white, so the strobe has stopped and has not merely paused on
        // white.
        later(100);
        assertEquals(WHITE, background(page));
    }

    @Test
    public void partySwitchedOnDimsTheDashboardThenLightsTheBulb() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        View overlay = dashboard.findViewById(R.id.layout_party_feature);
        assertEquals(View.GONE, overlay.getVisibility());

        partyFlag().setValue(true);
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(BLACK, background(overlay));
        // After 2100 ms the overlay is cyan and the text and bulb are visible. After another 5000
        // ms it is hidden.
        later(2100);
        assertEquals(dashboard.getResources().getColor(R.color.color_cyan), background(overlay));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.text_illuminate).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.image_light_bulb).getVisibility());
        later(5000);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /** A new points record for Alice, as the organisers' console writes it. */
    private static DatabaseReference givePoints(int value) {
        // push() makes a new record under the participant's node on each call, so each givePoints
        // adds an entry and never updates one.
        DatabaseReference points = db("event-participant-points/summit27/uAlice01").push();
        Map<String, Object> record = new HashMap<>();
        record.put("value", value);
        record.put("description", "Visited a booth");
        // Created now, so it is newer than anything present when the dashboard opened.
        record.put("created_at_timestamp", System.currentTimeMillis());
        points.setValue(record);
        // Gives the write time to reach the dashboard's listener before the caller checks the
        // snackbar.
        wait(1);
        return points;
    }

    private static DatabaseReference partyFlag() {
        return db("events/summit27/is_party_feature_enabled");
    }

    private static void later(long millis) {
        // Runs the main-looper tasks that fall due within millis and advances the clock; the
        // strobe and overlay timings are checked through it.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static int background(View view) {
        // Throws ClassCastException if the background is not a ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
