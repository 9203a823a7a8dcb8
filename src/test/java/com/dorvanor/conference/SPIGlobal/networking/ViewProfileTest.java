/*
 * Robolectric tests of another participant's profile, opened from BOB's networking lists. The
 * first test opens uErin005's profile and checks its fields and post count. It then follows the
 * contact buttons: dial, email through a chooser, and an Instagram page. It finishes by toggling
 * the favourite menu item twice, checking both the stored favourite and the notes section after
 * each tap. The second test checks that Carol's profile shows only the contact ways she shares
 * (email and LinkedIn, not mobile or Instagram), plus her topics and the notes text.
 */
package com.dorvanor.conference.SPIGlobal.networking;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.profile.ViewProfileActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ViewProfileTest extends NetworkingAppTest {

    @Test
    public void viewProfileContactOpenSocialPageAndFavourite() {
        DashboardActivity dashboard = bobsNetworkingLists();
        ViewProfileActivity erin = openProfile(dashboard, list(dashboard, 0), "Erin");
        assertEquals("Designer at Wingtip", text(erin, R.id.edit_text_position));
        assertEquals("30", text(erin, R.id.text_points_earned));
        // Counts the adapter items of the profile's post list: one post by this participant.
        assertEquals(1, ((RecyclerView) erin.findViewById(R.id.recycler_view_profile_posts)).getAdapter().getItemCount());

        click(erin, R.id.button_view_contact_number);
        // Pops the intent the dial button started; the assertions show it only opens the dialer
        // with the number, it does not place a call.
        Intent dial = shadowOf(erin).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100005", dial.getDataString());

        // Makes an app for mailto sends known to the package manager before the email button is
        // tapped.
        appFor(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        click(erin, R.id.button_view_email);
        // The email intent arrives wrapped in a chooser, so the real send intent is read from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(erin).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("erin@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Only the page Uri of the started intent is compared with this expected one.
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/erin.designs"));
        appFor(page);
        click(erin, R.id.image_button_instagram_link);
        assertEquals(page.getData(), shadowOf(erin).getNextStartedActivity().getData());

        String favourite = "event-participant-favorites/" + EVENT + "/uBob0002/uErin005";
        // The first tap stores the favourite and shows the notes section.
        menu(erin, R.id.item_favorite);
        assertNotNull(stored(favourite));
        assertEquals(View.VISIBLE, erin.findViewById(R.id.layout_write_notes).getVisibility());
        // The second tap on the same item removes the stored favourite and hides the notes again.
        menu(erin, R.id.item_favorite);
        assertNull(stored(favourite));
        assertEquals(View.GONE, erin.findViewById(R.id.layout_write_notes).getVisibility());
    }

    @Test
    public void profileShowsOnlyWhatThePersonSharesAndTheirTopics() {
        DashboardActivity dashboard = bobsNetworkingLists();
        ViewProfileActivity carol = openProfile(dashboard, list(dashboard, 0), "Carol");
        assertEquals(View.VISIBLE, carol.findViewById(R.id.layout_email).getVisibility());
        // A GONE layout means the profile has no mobile number to show, while email stays visible.
        assertEquals(View.GONE, carol.findViewById(R.id.layout_mobile_number).getVisibility());
        assertEquals(View.VISIBLE, carol.findViewById(R.id.image_button_linkedin_link).getVisibility());
        assertEquals(View.GONE, carol.findViewById(R.id.image_button_instagram_link).getVisibility());
        assertEquals("Leadership", text(carol, R.id.text_interested_topics));
        assertEquals("Ask about the panel.", text(carol, R.id.text_user_notes));
    }
}
