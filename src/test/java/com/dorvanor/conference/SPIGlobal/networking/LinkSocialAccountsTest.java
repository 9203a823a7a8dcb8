/*
 * Opens Alice's networking share screen and links each social account from its switch. Twitter and
 * LinkedIn store her handle and profile link as soon as their switch is toggled. Instagram goes
 * through its login screen, whose result is handed back to the dashboard before the success toast
 * appears and the username is stored. For Facebook the test only checks that the SDK's login
 * screen is started.
 */
package com.dorvanor.conference.SPIGlobal.networking;

import android.content.Intent;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.fragments.networking.NetworkingInfoShareFragment;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramWebViewActivity;
import com.facebook.FacebookActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LinkSocialAccountsTest extends NetworkingAppTest {

    @Test
    public void linkTwitterLinkedInInstagramAndStartFacebookLogin() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        openDrawerEntry(dashboard, "Networking");
        shown(dashboard, NetworkingInfoShareFragment.class);

        // A Twitter toggle alone stores the screen name, without any save step.
        toggle(dashboard, R.id.switch_twitter);
        assertEquals("sample_attendee", stored("users/uAlice01/twitter_screen_name"));
        toggle(dashboard, R.id.switch_linked_in);
        assertEquals("https://www.linkedin.com/profile/view?id=AAoAAAxQ7734aB", stored("users/uAlice01/linkedin_id"));

        // The Instagram switch starts its login screen. The link is stored only after that screen
        // closes and its result reaches the dashboard.
        toggle(dashboard, R.id.switch_instagram);
        InstagramWebViewActivity instagram = next(dashboard);
        back(dashboard, instagram);
        assertEquals("Link successful", toast());
        assertEquals("sample_attendee", stored("users/uAlice01/instagram_username"));

        // The Facebook login screen is started but not completed, so nothing is checked in the
        // database for it.
        toggle(dashboard, R.id.switch_facebook);
        Intent facebookLogin = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebookLogin.getComponent().getClassName());
    }
}
