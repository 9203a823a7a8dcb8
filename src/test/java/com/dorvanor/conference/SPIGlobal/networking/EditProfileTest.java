/*
 * Tests the own-profile editor, which is reached through Info's view-profile menu item and then
 * the edit-profile item. Each test changes fields, topic checks, the points switch or the linked
 * accounts, saves through the update-profile item, and then reads the stored values under
 * `users/<id>` and `event-user-keywords/summit27/<id>`. After `back` hands the editor's result to
 * the screen that opened it, the test checks what that screen shows. Other tests cover a camera
 * photo uploaded to storage on save, switching event and signing out through confirm dialogs, and
 * the rule that topics shown for other users in the networking list or news feed are never saved
 * as the user's own.
 */
package com.dorvanor.conference.SPIGlobal.networking;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.info.EditProfileActivity;
import com.dorvanor.conference.SPIGlobal.activities.profile.UnlinkSocialMediaActivity;
import com.dorvanor.conference.SPIGlobal.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.EventsListActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.SignInActivity;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileTest extends NetworkingAppTest {

    @Test
    public void editFieldsTopicsAndPointsSwitchThenUpdate() {
        // Bob's seeded profile has company Contoso, Twitter and LinkedIn linked, and no Instagram,
        // so the Instagram name row is hidden.
        DashboardActivity dashboard = ownProfile(dashboardAs(BOB, BOB_CODE));
        EditProfileActivity edit = editOwnProfile(dashboard);
        assertEquals("Contoso", text(edit, R.id.edit_text_company));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.textview_display_name_twitter).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.textview_display_name_linked_in).getVisibility());
        assertEquals("Bob Brennan", text(edit, R.id.textview_display_name_linked_in));
        assertEquals(View.GONE, edit.findViewById(R.id.textview_display_name_instagram).getVisibility());

        RecyclerView topics = edit.findViewById(R.id.recycler_view_topics);
        // Data is checked at the start.
        assertTrue(((CheckBox) topic(topics, "Data").findViewById(R.id.checkbox_keyword)).isChecked());
        type(edit, R.id.edit_text_company, "Contoso Ltd");
        // The emptied last name is not saved, and the stored value below stays "Brennan".
        type(edit, R.id.edit_text_last_name, "");
        // Unchecks Data and checks Design. Bob starts with k1 and k4, which the profile shows as
        // "Data, Cloud". After these two taps the saved set is k3 and k4, which the profile shows
        // as "Design, Cloud".
        click(topic(topics, "Data").findViewById(R.id.button_keyword));
        click(topic(topics, "Design").findViewById(R.id.button_keyword));
        // Reads the points preference before toggling it, so the later check of its negation holds
        // whichever way it started.
        boolean points = ConstantsHelper.isPrefsPointsNotificationOn(edit);
        toggle(edit, R.id.switch_points);
        menu(edit, R.id.item_update_profile);

        assertEquals("Contoso Ltd", stored("users/uBob0002/company"));
        assertEquals("Brennan", stored("users/uBob0002/last_name"));
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("k3", true);
        chosen.put("k4", true);
        assertEquals(chosen, stored("event-user-keywords/" + EVENT + "/uBob0002"));
        assertEquals(!points, ConstantsHelper.isPrefsPointsNotificationOn(edit));
        // Once the editor's result is handed back, the profile shows the new company in its
        // position line and the new topic names in stored order.
        back(dashboard, edit);
        assertEquals("Engineer at Contoso Ltd", text(dashboard, R.id.edit_text_position));
        assertEquals("Design, Cloud", text(dashboard, R.id.text_interested_topics));
    }

    @Test
    public void topicCheckedAndClosedWithoutSavingIsNotShownAsChosen() {
        DashboardActivity dashboard = ownProfile(dashboardAs(BOB, BOB_CODE));
        EditProfileActivity edit = editOwnProfile(dashboard);
        // Checks Design and then leaves with back, without saving. The reopened editor must show
        // Design unchecked again, so the check lived only in the closed screen.
        click(topic((RecyclerView) edit.findViewById(R.id.recycler_view_topics), "Design").findViewById(R.id.button_keyword));
        edit.onBackPressed();
        back(dashboard, edit);
        edit = editOwnProfile(dashboard);
        assertFalse(((CheckBox) topic((RecyclerView) edit.findViewById(R.id.recycler_view_topics), "Design")
                .findViewById(R.id.checkbox_keyword)).isChecked());
    }

    /**
     * Taps the edit-profile item on the dashboard's menu and returns the screen it started.
     * Callers first open their own profile with `ownProfile`, so the item is on the menu.
     */
    private static EditProfileActivity editOwnProfile(DashboardActivity dashboard) {
        menu(dashboard, R.id.item_edit_profile);
        return next(dashboard);
    }

    @Test
    public void photoFromTheCameraIsUploadedOnUpdate() {
        // Camera permission is granted up front so the take-picture button can start the capture
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        appFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        DashboardActivity dashboard = ownProfile(dashboardAs(BOB, BOB_CODE));
        EditProfileActivity edit = editOwnProfile(dashboard);
        click(edit, R.id.button_change_profile_photo);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_take_picture));
        Intent capture = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The fake camera result carries a 40 by 40 bitmap in the "data" extra, the key under
        // which an image-capture result returns its thumbnail.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, photo);
        idle();
        menu(edit, R.id.item_update_profile);

        // Saving closes the editor, and the photo is stored at `users/uBob0002/profile.jpg`, whose
        // download-URL task then reports success.
        assertTrue(edit.isFinishing());
        assertTrue(FirebaseStorage.getInstance().getReference().child("users/uBob0002/profile.jpg").getDownloadUrl().isSuccessful());
    }

    @Test
    public void switchEventAndSignOut() {
        DashboardActivity dashboard = ownProfile(dashboardAs(BOB, BOB_CODE));
        EditProfileActivity edit = editOwnProfile(dashboard);
        // Switching event needs a confirmation. It starts the events list and clears the stored
        // event id to an empty string.
        click(edit, R.id.button_switch_event);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.text_button_positive));
        assertEquals(EventsListActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", ConstantsHelper.getPrefsEventId(edit));

        // Signing out also needs a confirmation. It starts the sign-in screen and leaves no
        // current user.
        click(edit, R.id.button_sign_out);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.text_button_positive));
        assertEquals(SignInActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void unlinkInstagramAndUpdate() {
        // Carol is seeded with the Instagram account "carolc".
        DashboardActivity dashboard = ownProfile(dashboardAs(CAROL, CAROL_CODE));
        EditProfileActivity edit = editOwnProfile(dashboard);
        assertEquals("carolc", text(edit, R.id.textview_display_name_instagram));
        click(edit, R.id.button_change_instagram_link);
        UnlinkSocialMediaActivity unlink = next(edit);
        assertEquals("Instagram", text(unlink, R.id.text_toolbar_normal_title));
        assertEquals("Connected as carolc", text(unlink, R.id.textview_connection_message));
        // Unlinking closes the unlink screen. Once its result is handed back, the editor hides the
        // Instagram name, and saving stores an empty string rather than deleting the field.
        click(unlink, R.id.button_unlink);
        back(edit, unlink);
        assertEquals(View.GONE, edit.findViewById(R.id.textview_display_name_instagram).getVisibility());
        menu(edit, R.id.item_update_profile);
        assertEquals("", stored("users/uCarol03/instagram_username"));
    }

    @Test
    public void topicsOfOthersSeenInTheListAreNotSavedAsOwn() {
        // Opens Bob's networking lists first, so that other users' rows and topics have been shown
        // before the editor opens.
        DashboardActivity dashboard = bobsNetworkingLists();
        // Checks laid-out child views rather than the adapter count, so the three rows were really
        // bound on screen.
        assertEquals(3, list(dashboard, 0).getChildCount());
        ownProfile(dashboard);
        EditProfileActivity edit = editOwnProfile(dashboard);
        assertFalse(((CheckBox) topic((RecyclerView) edit.findViewById(R.id.recycler_view_topics), "Leadership")
                .findViewById(R.id.checkbox_keyword)).isChecked());
        // Saving without changes stores only Bob's own k1 and k4, not Leadership from the list he
        // browsed.
        menu(edit, R.id.item_update_profile);
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("k1", true);
        chosen.put("k4", true);
        assertEquals(chosen, stored("event-user-keywords/" + EVENT + "/uBob0002"));
        back(dashboard, edit);
        assertEquals("Data, Cloud", text(dashboard, R.id.text_interested_topics));
    }

    @Test
    public void linkedAccountsShowTheirNamesAndAreStoredOnUpdate() {
        DashboardActivity dashboard = ownProfile(dashboardAs(ALICE, ALICE_CODE));
        EditProfileActivity edit = editOwnProfile(dashboard);
        assertEquals(View.GONE, edit.findViewById(R.id.textview_display_name_twitter).getVisibility());
        // Taps all three link buttons. Only the screen that `next` returns is finished and handed
        // back; the Twitter and LinkedIn names appear in the editor as well.
        click(edit, R.id.button_change_twitter_link);
        click(edit, R.id.button_change_linkedin_link);
        click(edit, R.id.button_change_instagram_link);
        back(edit, next(edit));
        // Twitter is shown with an "@" but stored below without it.
        assertEquals("@sample_attendee", text(edit, R.id.textview_display_name_twitter));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.textview_display_name_twitter).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.textview_display_name_linked_in).getVisibility());
        assertEquals("sample_attendee", text(edit, R.id.textview_display_name_instagram));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.textview_display_name_instagram).getVisibility());

        menu(edit, R.id.item_update_profile);
        assertEquals("sample_attendee", stored("users/uAlice01/twitter_screen_name"));
        assertEquals("sample_attendee", stored("users/uAlice01/instagram_username"));
    }

    @Test
    public void topicsOfPostAuthorsAreNotSavedAsOwnAndOnlyCheckedOnesAreShown() {
        DashboardActivity dashboard = dashboardAs(BOB, BOB_CODE);
        click(dashboard, R.id.tab_news_feed);
        // Lets the news feed load before its rows are read.
        wait(2);
        RecyclerView feed = dashboard.findViewById(R.id.recycler_view_news_feed);
        feed.scrollToPosition(feed.getAdapter().getItemCount() - 1); // Bob's post is the oldest
        idle();
        View bobsPost = null;
        // Scans only the rows laid out after scrolling and keeps the author name of the last post
        // whose author starts with "Bob"; the tap goes to that name.
        for (int i = 0; i < feed.getChildCount(); i++) {
            TextView author = feed.getChildAt(i).findViewById(R.id.textview_post_user_name);
            if (author != null && author.getText().toString().startsWith("Bob")) {
                bobsPost = author;
            }
        }
        click(bobsPost);
        // Tapping the post author opens a profile screen, and its own edit item opens the editor
        // from there instead of from the dashboard.
        ViewProfileActivity own = next(dashboard);
        menu(own, R.id.item_edit_profile);
        EditProfileActivity edit = next(own);
        // Unchecks Data, which leaves only k4. After the result is handed back, the profile shows
        // only "Cloud", so unchecked topics are not shown.
        click(topic((RecyclerView) edit.findViewById(R.id.recycler_view_topics), "Data").findViewById(R.id.button_keyword));
        menu(edit, R.id.item_update_profile);
        assertEquals(Collections.singletonMap("k4", true), stored("event-user-keywords/" + EVENT + "/uBob0002"));
        back(own, edit);
        assertEquals("Cloud", text(own, R.id.text_interested_topics));
    }
}
