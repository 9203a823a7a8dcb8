/*
 * Covers the Info screen the dashboard opens on. It shows the event's tagline, description, date
 * and venue line and its sponsors list, and its buttons and menu items lead to the activity area,
 * leaderboards, feedback form, notifications and profile. Other tests check that only Co-Presenter
 * sponsors are listed and that each visit adds one to an analytics counter. A missing
 * activity-area map file must end the loading spinner with an empty state. Map to Venue hands
 * directions to Google Maps or Waze, or shows a toast when no directions app is found. Installed
 * apps and intent handlers are faked through Robolectric's shadow package manager.
 */
package com.dorvanor.conference.SPIGlobal.info;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.AppTest;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.fragments.info.ActivityAreaFragment;
import com.dorvanor.conference.SPIGlobal.fragments.info.InfoFragment;
import com.dorvanor.conference.SPIGlobal.fragments.info.MapToVenueFragment;
import com.dorvanor.conference.SPIGlobal.fragments.info.ProfileFragment;
import com.dorvanor.conference.SPIGlobal.fragments.leaderboards.OptimizedLeaderboardsFragment;
import com.dorvanor.conference.SPIGlobal.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoTest extends AppTest {

    @Test
    public void infoShowsTheEventAndOpensItsScreens() {
        summitAhead();
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        assertTrue(shown(dashboard) instanceof InfoFragment);
        assertEquals("Connect. Learn. Grow.", text(dashboard, R.id.text_event_tagline));
        assertTrue(text(dashboard, R.id.text_about_the_event_description).startsWith("Two days of talks"));
        // Only the end of the line is fixed: four digits, then " @ " and the venue. The day shown
        // is not checked.
        assertTrue(text(dashboard, R.id.text_digicon_time_location).matches(".*\\d{4} @ Marina Convention Center, Bayfront Avenue"));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout_sponsors).getVisibility());
        // With no co-presenter in the data, the sponsors section shows its visible empty-state
        // text.
        assertEquals("No Sponsors Found", text(dashboard, R.id.textview_empty_state_text));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.textview_empty_state_text).getVisibility());

        click(dashboard, R.id.button_activity_area);
        assertTrue(shown(dashboard) instanceof ActivityAreaFragment);
        // Each screen is left with back and idle, so the next button is tapped on Info again.
        dashboard.onBackPressed();
        idle();
        click(dashboard, R.id.button_view_leaderboards);
        assertTrue(shown(dashboard) instanceof OptimizedLeaderboardsFragment);
        dashboard.onBackPressed();
        idle();
        click(dashboard, R.id.button_feedback_form);
        // The form is still closed, so the feedback button only shows a toast.
        assertEquals("Feedback form will be available on the last day", toast());
        shadowOf(dashboard).clickMenuItem(R.id.item_view_notifications);
        idle();
        assertTrue(shown(dashboard) instanceof MainNotificationFragment);
        dashboard.onBackPressed();
        idle();
        shadowOf(dashboard).clickMenuItem(R.id.item_view_profile);
        idle();
        assertTrue(shown(dashboard) instanceof ProfileFragment);
    }

    @Test
    public void infoListsOnlyCoPresentersAndCountsItsViews() {
        // A Co-Presenter sponsor is added before the dashboard opens, and the list shows just that
        // one.
        SponsorsAndFaqTest.addSponsor("p8", "Co-Presenter", "Stark Industries");
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        RecyclerView sponsors = dashboard.findViewById(R.id.recycler_view_list);
        assertEquals(1, sponsors.getAdapter().getItemCount());
        assertEquals("Stark Industries", text(row(sponsors, 0), R.id.textview_sponsor_name));
        assertEquals(View.GONE, dashboard.findViewById(R.id.textview_empty_state_text).getVisibility());
        // Read before Info is reopened; opening it from the drawer must add exactly one.
        long views = (Long) stored("event-analytics/summit27/info-views/android");
        openDrawerEntry(dashboard, "Info");
        assertEquals(views + 1, stored("event-analytics/summit27/info-views/android"));
    }

    @Test
    public void aMissingActivityAreaMapEndsTheWait() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        // The map is taken down after the Info screen found it.
        new File(ConstantsHelper.getPrefsActivityAreaUri(dashboard).getPath()).delete();
        click(dashboard, R.id.button_activity_area);
        View area = shown(dashboard).getView();
        // Picasso reports from its own threads: time passes until it has.
        for (int i = 0; i < 20 && area.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE; i++) {
            wait(1);
        }
        assertEquals(View.GONE, area.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, area.findViewById(R.id.textview_empty_state_text).getVisibility());
    }

    @Test
    public void mapToVenueGivesDirectionsInMapsOrWaze() {
        // The Maps package is made to look installed, so the sheet's Google Maps choice can start
        // its intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(packageInfo("com.google.android.apps.maps"));
        ResolveInfo waze = new ResolveInfo();
        waze.activityInfo = new android.content.pm.ActivityInfo();
        waze.activityInfo.packageName = "com.waze";
        waze.activityInfo.name = "com.waze.Main";
        // Android resolves the waze: scheme whatever the query; the shadow matches whole addresses.
        for (String address : new String[]{"waze://?ll=100.43,100.43&navigate=yes", "waze://?ll=14.5547,121.0244&navigate=yes"}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(address)), waze);
        }
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        click(dashboard, R.id.button_map_to_venue);
        assertTrue(shown(dashboard) instanceof MapToVenueFragment);
        assertEquals("Marina Convention Center, Bayfront Avenue", text(dashboard, R.id.text_venue_address));
        // The map and its marker come from Google Play services' maps module, which isn't on this machine:
        // the MapView goes as far as its message.
        wait(1);
        // The message is reached as the first child of the MapView's first child.
        View message = ((ViewGroup) ((ViewGroup) dashboard.findViewById(R.id.map_venue)).getChildAt(0)).getChildAt(0);
        assertTrue(((TextView) message).getText().toString().contains("Google Play services"));

        click(dashboard, R.id.button_get_directions);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        click(sheet.findViewById(R.id.button_google_maps));
        // Maps gets a q=loc: query with the venue's latitude and longitude, then the address in
        // parentheses.
        assertEquals("http://maps.google.com/maps?q=loc:14.5547,121.0244 (Marina Convention Center, Bayfront Avenue)",
                shadowOf(dashboard).getNextStartedActivity().getDataString());

        click(dashboard, R.id.button_get_directions);
        // The sheet is opened again for the Waze choice.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_waze));
        // Waze gets the venue's coordinates as ll with navigate=yes.
        assertEquals("waze://?ll=14.5547,121.0244&navigate=yes", shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutADirectionsAppMapToVenueSaysSo() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        click(dashboard, R.id.button_map_to_venue);
        click(dashboard, R.id.button_get_directions);
        // With no Maps package installed and no Waze handler, the directions button only gives
        // this toast.
        assertEquals(dashboard.getString(R.string.message_no_get_directions_app), toast());
    }

    private static PackageInfo packageInfo(String name) {
        // A bare PackageInfo whose ApplicationInfo names the same package, as passed to
        // installPackage above.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }
}
