/*
 * Tests the networking feature from the drawer for the seeded users. It covers activating sharing,
 * the all and favourites lists with their letter index, loading many users without duplicates,
 * updating and revoking sharing, and writing a note on a favourite. Each test reaches the
 * Networking screen through the drawer, acts through menu items and confirm dialogs, and then
 * checks values stored under the event's participant and favourite nodes. Closed child screens are
 * handed back with `back`, after which the dashboard or profile is checked. `names` binds every
 * adapter position, so the list checks cover rows that are not on screen.
 */
package com.dorvanor.conference.SPIGlobal.networking;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.fragments.networking.NetworkingFragment;
import com.dorvanor.conference.SPIGlobal.fragments.networking.NetworkingInfoShareFragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.SectionIndexer;

import com.dorvanor.conference.SPIGlobal.activities.networking.NetworkingUpdateInfoActivity;
import com.dorvanor.conference.SPIGlobal.activities.networking.WriteNoteActivity;
import com.dorvanor.conference.SPIGlobal.activities.profile.ViewProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NetworkingTest extends NetworkingAppTest {

    @Test
    public void activateNetworkingSharesChosenDetailsAndOpensLists() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        openDrawerEntry(dashboard, "Networking");
        shown(dashboard, NetworkingInfoShareFragment.class);
        // E-mail or contact number stays shared: turning both off turns the other back on.
        toggle(dashboard, R.id.switch_contact_number);
        toggle(dashboard, R.id.switch_email);
        assertTrue(((CompoundButton) dashboard.findViewById(R.id.switch_contact_number)).isChecked());
        // Saving writes Alice's sharing flags under her `event-participants` node, shows a toast
        // and a points snackbar, and then switches the dashboard to the lists.
        menu(dashboard, R.id.item_save_networking);

        Map<?, ?> networking = (Map<?, ?>) stored("event-participants/" + EVENT + "/uAlice01/networking");
        assertEquals(false, networking.get("shows_email"));
        assertEquals(true, networking.get("shows_contact_number"));
        assertEquals("Successfully activated networking", toast());
        assertEquals("You have earned 20 points!", snackbar(dashboard));
        shown(dashboard, NetworkingFragment.class);
        // The all list holds the four other seeded users in name order, without Alice herself.
        assertEquals(Arrays.asList("Bob Brennan", "Carol Castillo", "Dan Dizon", "Erin Evans"), names(list(dashboard, 0)));
        RecyclerView favourites = list(dashboard, 1);
        // Alice has no favourites, so the favourites list is hidden and its parent shows the
        // empty-state text instead.
        assertEquals(View.GONE, favourites.getVisibility());
        assertEquals("No Favorite Users", ((TextView) ((View) favourites.getParent()).findViewById(R.id.textview_empty_state_text)).getText().toString());
    }

    @Test
    public void listsAllAndFavouritesWithIndexAndOpenProfiles() {
        DashboardActivity dashboard = bobsNetworkingLists();
        RecyclerView all = list(dashboard, 0);
        // Bob's list leaves out Bob. Its sections are the first letters C, D and E, and section 2
        // ("E") starts at position 2, where Erin Evans is.
        assertEquals(Arrays.asList("Carol Castillo", "Dan Dizon", "Erin Evans"), names(all));
        assertArrayEquals(new Object[]{"C", "D", "E"}, ((SectionIndexer) all.getAdapter()).getSections());
        assertEquals(2, ((SectionIndexer) all.getAdapter()).getPositionForSection(2));
        assertEquals(Arrays.asList("Carol Castillo"), names(list(dashboard, 1)));

        ViewProfileActivity carol = openProfile(dashboard, list(dashboard, 1), "Carol");
        assertEquals("Carol Castillo", text(carol, R.id.text_user_name));
    }

    @Test
    public void moreThanAPageOfUsersListsEachUserOnce() {
        // Adds 110 users, from uPeer100 to uPeer209, with networking on, which is more than one
        // page of the list.
        for (int i = 100; i < 210; i++) {
            db("users/uPeer" + i + "/first_name").setValue("Peer");
            db("users/uPeer" + i + "/last_name").setValue("No " + i);
            db("event-participants/" + EVENT + "/uPeer" + i + "/networking/shows_email").setValue(true);
        }
        List<String> names = names(list(bobsNetworkingLists(), 0));
        // 113 is the 110 added users plus Carol, Dan and Erin. The set of names having the same
        // size shows that no name is repeated across page loads.
        assertEquals(113, names.size());
        assertEquals(113, new HashSet<>(names).size());
    }

    @Test
    public void updateSharingThenRevokeAccess() {
        DashboardActivity dashboard = bobsNetworkingLists();
        String networking = "event-participants/" + EVENT + "/uBob0002/networking";
        menu(dashboard, R.id.item_edit_networking);
        NetworkingUpdateInfoActivity update = next(dashboard);
        // Bob's Twitter sharing starts on, so one toggle followed by an update stores
        // `shows_twitter` as false.
        toggle(update, R.id.switch_twitter);
        menu(update, R.id.item_update_networking);
        assertEquals(false, ((Map<?, ?>) stored(networking)).get("shows_twitter"));
        assertEquals("Successfully updated information", toast());
        back(dashboard, update);

        menu(dashboard, R.id.item_edit_networking);
        NetworkingUpdateInfoActivity revoke = next(dashboard);
        // Revoking asks for confirmation and then deletes Bob's whole networking node. Handing the
        // result back shows the share screen again.
        click(revoke, R.id.button_revoke_access);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.text_button_positive));
        assertNull(stored(networking));
        back(dashboard, revoke);
        shown(dashboard, NetworkingInfoShareFragment.class);
    }

    @Test
    public void writeANoteOnAFavourite() {
        DashboardActivity dashboard = bobsNetworkingLists();
        ViewProfileActivity carol = openProfile(dashboard, list(dashboard, 1), "Carol");
        click(carol, R.id.text_user_notes);
        WriteNoteActivity note = next(carol);
        // A note of only spaces is rejected with a toast and is not stored.
        type(note, R.id.edit_text_note, "  ");
        menu(note, R.id.item_post_note);
        assertEquals("Please input valid content", toast());
        type(note, R.id.edit_text_note, "Coffee on day two");
        menu(note, R.id.item_post_note);
        // A valid note is stored under Bob's favourite entry for Carol and, after the result is
        // handed back, shown on her profile.
        assertEquals("Coffee on day two", stored("event-participant-favorites/" + EVENT + "/uBob0002/uCarol03/note"));
        back(carol, note);
        assertEquals("Coffee on day two", text(carol, R.id.text_user_notes));
    }
}
