/*
 * Checks the Dashboard's shell after a real sign-in: the drawer it builds from the event's
 * features and colours, the dialogs it shows when the event's company does not match, and that
 * each drawer entry and bottom tab puts its fragment in the content area. Each test edits seed
 * values through db() before dashboardAs, because the Dashboard reads the event while it is being
 * set up.
 */
package com.dorvanor.conference.SPIGlobal.dashboard;

import android.content.res.ColorStateList;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.EventsListActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.SignInActivity;
import com.dorvanor.conference.SPIGlobal.fragments.DocumentsFragment;
import com.dorvanor.conference.SPIGlobal.fragments.GameMechanicsFragment;
import com.dorvanor.conference.SPIGlobal.fragments.PaginatedNewsFeedFragment;
import com.dorvanor.conference.SPIGlobal.fragments.PartyFeatureFragment;
import com.dorvanor.conference.SPIGlobal.fragments.SponsorsListFragment;
import com.dorvanor.conference.SPIGlobal.fragments.TradeXFragment;
import com.dorvanor.conference.SPIGlobal.fragments.exhibitors.ExhibitorsFragment;
import com.dorvanor.conference.SPIGlobal.fragments.faq.FaqFragment;
import com.dorvanor.conference.SPIGlobal.fragments.info.FeedbackFragment;
import com.dorvanor.conference.SPIGlobal.fragments.info.InfoFragment;
import com.dorvanor.conference.SPIGlobal.fragments.networking.NetworkingInfoShareFragment;
import com.dorvanor.conference.SPIGlobal.fragments.session.myagenda.MyAgendaFragment;
import com.dorvanor.conference.SPIGlobal.fragments.session.schedule.ScheduleFragment;
import com.dorvanor.conference.SPIGlobal.fragments.socialmedia.SocialFeedFragment;
import com.dorvanor.conference.SPIGlobal.fragments.speaker.SpeakerListFragment;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DashboardShellTest extends DashboardAppTest {

    /**
     * Written back into the summit's company_id so that the summit counts as Bob's valid event
     * again.
     */
    private static final String COMPANY = "qcpEmxseU0fhJmNFElUKKdg0IB92";
    /**
     * Expected drawer text colours taken from the seed summit: the primary for the checked entry,
     * the accent for enabled entries.
     */
    private static final int SUMMIT_PRIMARY = 0xFF1565C0, SUMMIT_ACCENT = 0xFFFFA000;

    @Test
    public void dashboardBuildsTheDrawerFromTheEventFeaturesInItsColours() {
        // Alice has only this event, so sign-in leads straight to the Dashboard without the events
        // list.
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);

        NavigationView drawer = dashboard.findViewById(R.id.navigation_view);
        List<String> entries = new ArrayList<>();
        // Titles are read in menu order, so the list comparison below also checks their order.
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            entries.add(drawer.getMenu().getItem(i).getTitle().toString());
        }
        // By the features' order; partners and the ticket get no entry, exhibitors show as the awards.
        assertEquals(Arrays.asList("Info", "Schedule", "My Agenda", "News Feed", "Speakers", "Infinity Awards Winners",
                "Sponsors", "Networking", "Social Feed", "Documents", "Game Mechanics", "FAQs", "Feedback Form", "Trade X",
                "Party"), entries);
        // The first entry starts checked and Info is the default content.
        assertTrue(drawer.getMenu().getItem(0).isChecked());
        assertTrue(shown(dashboard) instanceof InfoFragment);
        assertEquals("Connect. Learn. Grow.", text(dashboard, R.id.text_event_tagline));
        // Info opened once, with the event loaded.
        assertEquals(1L, stored("event-analytics/summit27/info-views/android"));

        // Each getColorForState call passes a state set with a single state, so checked and
        // enabled are checked apart; the default 0 would fail either assert if no state matched.
        ColorStateList colours = drawer.getItemTextColor();
        assertEquals(SUMMIT_PRIMARY, colours.getColorForState(new int[] {android.R.attr.state_checked}, 0));
        assertEquals(SUMMIT_ACCENT, colours.getColorForState(new int[] {android.R.attr.state_enabled}, 0));
    }

    @Test
    public void anEventOfAnotherCompanyLogsOutOrReturnsToTheEvents() {
        // Set before dashboardAs so the Dashboard's company check sees the other company as the
        // event loads.
        db("events/summit27/company_id").setValue("someOtherCompany");

        // Alice has this event only: she is logged out.
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        assertEquals("No Valid Event Found", dialogText(R.id.text_title));
        click(appDialog().findViewById(R.id.text_button_positive));
        // The positive button signs the user out: the next screen is sign-in and FirebaseAuth
        // holds no user.
        assertTrue(next(dashboard) instanceof SignInActivity);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Bob's events list shows the summit, which then moves to another company; he has another
        // event, so he goes back to his events.
        db("events/summit27/company_id").setValue(COMPANY);
        // Unlike dashboardAs, signInFromStart does not set the skip-welcome preference, so it is
        // set here so that sign-in opens Bob's events list.
        ConstantsHelper.setPrefsSkipWelcomePage(dashboard, true);
        EventsListActivity eventsList = signInFromStart(BOB, BOB_CODE);
        // Changed after the events list has loaded the summit but before the tap, so the Dashboard
        // itself meets the mismatch and shows a different title from Alice's case.
        db("events/summit27/company_id").setValue("someOtherCompany");
        dashboard = next(tapSummit(eventsList));
        assertEquals("Not a Valid Event", dialogText(R.id.text_title));
        click(appDialog().findViewById(R.id.text_button_positive));
        // With another event left, the positive button returns Bob to his events rather than to
        // sign-in.
        assertTrue(next(dashboard) instanceof EventsListActivity);
    }

    @Test
    public void everyDrawerEntryAndBottomTabOpensItsScreen() {
        // The event is over, so the feedback form is open.
        long day = 24L * 60 * 60 * 1000;
        // Times are relative to now: start 3 days and end 2 days before the run, so the event is
        // over on any date.
        db("events/summit27/start_timestamp").setValue(System.currentTimeMillis() - 3 * day);
        db("events/summit27/end_timestamp").setValue(System.currentTimeMillis() - 2 * day);
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);

        // LinkedHashMap keeps insertion order; Info, the default screen, comes last so that its
        // entry has to replace another screen.
        Map<String, Class<? extends Fragment>> screens = new LinkedHashMap<>();
        screens.put("Schedule", ScheduleFragment.class);
        screens.put("My Agenda", MyAgendaFragment.class);
        screens.put("News Feed", PaginatedNewsFeedFragment.class);
        screens.put("Speakers", SpeakerListFragment.class);
        screens.put("Infinity Awards Winners", ExhibitorsFragment.class);
        screens.put("Sponsors", SponsorsListFragment.class);
        // Alice has not shared her details yet.
        screens.put("Networking", NetworkingInfoShareFragment.class);
        screens.put("Social Feed", SocialFeedFragment.class);
        screens.put("Documents", DocumentsFragment.class);
        screens.put("Game Mechanics", GameMechanicsFragment.class);
        screens.put("FAQs", FaqFragment.class);
        screens.put("Feedback Form", FeedbackFragment.class);
        screens.put("Trade X", TradeXFragment.class);
        screens.put("Party", PartyFeatureFragment.class);
        screens.put("Info", InfoFragment.class);
        for (Map.Entry<String, Class<? extends Fragment>> entry : screens.entrySet()) {
            openDrawerEntry(dashboard, entry.getKey());
            // The entry title is the assert message, naming the drawer entry that failed.
            assertEquals(entry.getKey(), entry.getValue(), shown(dashboard).getClass());
            if (entry.getValue() == NetworkingInfoShareFragment.class) {
                // Under its tag, so that the sign-in results of the social accounts reach it.
                assertSame(shown(dashboard), dashboard.getSupportFragmentManager()
                        .findFragmentByTag(NetworkingInfoShareFragment.TAG));
            }
        }

        // tabs and tabScreens are parallel: the tab at index i must show the class at index i.
        int[] tabs = {R.id.tab_my_agenda, R.id.tab_news_feed, R.id.tab_schedule, R.id.tab_info};
        List<Class<?>> tabScreens = Arrays.<Class<?>>asList(MyAgendaFragment.class, PaginatedNewsFeedFragment.class,
                ScheduleFragment.class, InfoFragment.class);
        for (int i = 0; i < tabs.length; i++) {
            click(dashboard, tabs[i]);
            assertEquals(tabScreens.get(i), shown(dashboard).getClass());
        }
    }

    /**
     * Reads a view of the newest app dialog on screen, which appDialog finds by its positive
     * button.
     */
    private static String dialogText(int id) {
        return ((TextView) appDialog().findViewById(id)).getText().toString();
    }
}
