/*
 * Robolectric tests drive the app's start and welcome flow the way a user would: the splash
 * screen, sign-in (typed, scanned from a QR code or remembered), the events list, the profile
 * set-up pages, choosing topics and sessions, push notifications and push-token refresh. Each test
 * acts through the real activities and dialogs. It then checks the next started screen, toasts,
 * values kept by ConstantsHelper and values stored at database paths, using helpers inherited from
 * AppTest. A @Before step gives the device a fixed Android ID, which tokenPath uses as the last
 * key of the push-token path, so every token assertion relies on it running first. Private helpers
 * at the end chain the walks across several screens and turn asynchronous work into plain values
 * by idling in a bounded loop.
 */
package com.dorvanor.conference.SPIGlobal.welcome;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.AppTest;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.SplashActivity;
import com.dorvanor.conference.SPIGlobal.activities.notifications.MainNotificationActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.EventsListActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.ProfileChooseSelectedKeywordsSetupActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.ProfileContactDetailsSetupActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.ProfileGeneralDetailsSetupActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.ProfileKeywordsSetupActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.ProfileSessionsSetupActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.SignInActivity;
import com.dorvanor.conference.SPIGlobal.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.qr.barcode.ScanQrActivity;
import com.dorvanor.conference.SPIGlobal.services.NotificationInstanceIdService;
import com.dorvanor.conference.SPIGlobal.services.NotificationMessagingService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndWelcomeTest extends AppTest {

    /**
     * User IDs the sign-in service gives Alice and Bob. Tests compare them with the signed-in
     * user's getUid and build database paths from them.
     */
    private static final String ALICE_UID = "uAlice01", BOB_UID = "uBob0002";
    /**
     * Written as the device's Android ID before each test. tokenPath ends with it, so stored push
     * tokens are expected under this key.
     */
    private static final String DEVICE_ID = "3f9a61c0d2b7e845";

    /** A phone has an Android ID, the key of its push token where its serial is unknown (as here). */
    @Before
    public void deviceHasAnAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @Test
    public void splashOpensSignInAfterThreeSeconds() {
        SplashActivity splash = launch(SplashActivity.class, null);
        // Nothing has been started yet right after launch, which shows the splash screen waits
        // instead of moving on at once.
        assertNull(shadowOf(splash).getNextStartedActivity());
        wait(3);
        assertTrue(next(splash) instanceof SignInActivity);
    }

    // One event, welcome not done yet -> profile set-up
    @Test
    public void signInWithOneEventGoesToProfileSetUp() {
        // With Alice's single event and no skip flag set, the screen reached after sign-in is the
        // general-details set-up page.
        Activity next = signInFromStart(ALICE, ALICE_CODE);
        assertTrue(next instanceof ProfileGeneralDetailsSetupActivity);
        assertEquals(ALICE_UID, ConferenceApplication.getInstance().getFirebaseUser().getUid());
    }

    // The code's checks before and after the sign-in service
    @Test
    public void signInRejectsMissingOrMalformedFieldsAndAWrongCode() {
        SignInActivity signIn = openSignIn();
        // The address has no @, so it is malformed: both the toast and an error on the email field
        // are expected.
        signIn(signIn, "alice.example.com", ALICE_CODE);
        assertEquals("Please answer all the necessary fields", toast());
        assertNotNull(((TextView) signIn.findViewById(R.id.edit_text_email)).getError());

        // An empty access code only sets an error on its field; no toast is checked for this case.
        signIn(signIn, ALICE, "");
        assertNotNull(((TextView) signIn.findViewById(R.id.edit_text_access_code)).getError());

        // A well-formed but wrong code passes the local checks and fails at the sign-in service,
        // so no user is kept and no screen opens.
        signIn(signIn, ALICE, "WRONG9");
        assertEquals("Authentication failed.", toast());
        assertNull(ConferenceApplication.getInstance().getFirebaseUser());
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    // The next screen by the event count once the welcome pages are done
    @Test
    public void signInAfterWelcomeGoesToDashboardOrEventsList() {
        Context app = RuntimeEnvironment.getApplication();
        // With the welcome pages marked done, the next screen depends only on the event count:
        // Alice's one event leads to the Dashboard.
        ConstantsHelper.setPrefsSkipWelcomePage(app, true);
        SignInActivity signIn = openSignIn();
        signIn(signIn, ALICE, ALICE_CODE);
        assertNextScreen(signIn, DashboardActivity.class);
        // After sign-in, the single event's ID and the access code used are both kept in settings.
        assertEquals("summit27", ConstantsHelper.getPrefsEventId(app));
        assertEquals(ALICE_CODE, ConstantsHelper.getPrefsUserAccessCode(app));

        // Signing out clears the settings and the kept access code; Bob has done the welcome pages too.
        ConferenceApplication.getInstance().logout(app);
        assertNull(ConstantsHelper.getPrefsUserAccessCode(app));
        ConstantsHelper.setPrefsSkipWelcomePage(app, true);
        signIn = openSignIn();
        signIn(signIn, BOB, BOB_CODE);
        // Bob has more than one event (two, as the events-list test counts), so he lands on the
        // events list and the single-event flag stays false.
        assertNextScreen(signIn, EventsListActivity.class);
        assertFalse(ConstantsHelper.getPrefsSingleEventOnly(app));
    }

    @Test
    public void scanningALoginQrSignsIn() throws Exception {
        giveBackCamera();
        // READ_PHONE_STATE is granted in each test that checks a stored push token.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SignInActivity signIn = openSignIn();
        click(signIn, R.id.image_button_scan_qr_code);
        ScanQrActivity scan = next(signIn);
        Camera camera = openPreview(scan);
        assertTrue(shadowOf(camera).isPreviewing());

        // The QR payload is JSON carrying Alice's email under e and her access code under p.
        showQr(camera, "{\"e\":\"" + ALICE + "\",\"p\":\"" + ALICE_CODE + "\"}");
        // The push token is stored where sign-in stores it and sign-out removes it, just before
        // the countdown dialog shows.
        assertNotNull(waitFor(() -> stored(tokenPath(ALICE_UID))));
        assertEquals(ALICE_UID, ConferenceApplication.getInstance().getFirebaseUser().getUid());
        // The scanner screen, not the sign-in screen, starts the set-up page once the three-second
        // countdown ends, so next is asked of scan.
        wait(3);
        assertTrue(next(scan) instanceof ProfileGeneralDetailsSetupActivity);
    }

    @Test
    public void forgotAccessCodeSendsResetOrShowsTheError() {
        SignInActivity signIn = openSignIn();
        // An unknown email gets the not-found toast; a known one gets the reset-sent toast.
        requestReset(signIn, "nobody@example.com");
        assertEquals("Sorry, that account does not seem to exist", toast());
        requestReset(signIn, ALICE);
        assertEquals("Password reset link has been sent", toast());

        // A malformed address fails the dialog's own check: the field shows an error and the
        // dialog stays open for another try.
        click(signIn, R.id.text_view_forgot_access_code);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edittext_email_dialog)).setText("not-an-email");
        click(dialog.findViewById(R.id.textview_continue_dialog));
        assertNotNull(((TextView) dialog.findViewById(R.id.edittext_email_dialog)).getError());
        assertTrue(dialog.isShowing());
    }

    // The sign-in screen of a later start passes a signed-in user on by itself
    @Test
    public void signedInUserPassesSignInByItself() {
        ProfileGeneralDetailsSetupActivity setUp = signInFromStart(ALICE, ALICE_CODE);
        // Skipping first marks the welcome pages done, so the later start goes to the Dashboard
        // instead of the set-up pages.
        click(setUp, R.id.button_skip);
        // The app starts again: its memory is gone, the sign-in service remembers the user.
        ConferenceApplication.getInstance().setFirebaseUser(null);
        SignInActivity signIn = openSignIn();
        // A remembered user is passed to the Dashboard without any typing, and the app's in-memory
        // user is set again from the service.
        assertNextScreen(signIn, DashboardActivity.class);
        assertEquals(ALICE_UID, ConferenceApplication.getInstance().getFirebaseUser().getUid());
    }

    @Test
    public void eventsListOpensTheTappedEventAndSignsOut() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String tokenPath = tokenPath(BOB_UID);
        ProfileGeneralDetailsSetupActivity setUp = signInFromStart(BOB, BOB_CODE);
        // The token entry already exists right after sign-in, before any later screen.
        assertNotNull(stored(tokenPath));
        click(setUp, R.id.button_skip);
        // After Skip, Bob has two events, so he reaches the events list rather than the Dashboard.
        EventsListActivity events = next(setUp);

        RecyclerView list = events.findViewById(R.id.recycler_view_events);
        assertEquals(2, list.getAdapter().getItemCount());
        // Rows are matched by title, so the test does not depend on the adapter's order. If no row
        // matched, forum stays null and the click below throws.
        View forum = null;
        for (int i = 0; i < 2; i++) {
            if ("SPI Regional Forum 2027".equals(text(row(list, i), R.id.textview_event_title))) {
                forum = row(list, i);
            }
        }
        click(forum.findViewById(R.id.layout_post_main));
        assertNextScreen(events, DashboardActivity.class);
        // Tapping an event replaces the kept event ID with that event's ID, here forum27.
        assertEquals("forum27", ConstantsHelper.getPrefsEventId(app));

        shadowOf(events).clickMenuItem(R.id.action_sign_out);
        // Pending main-thread work is run so the sign-out confirmation dialog exists before its
        // positive button is clicked.
        idle();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.text_button_positive));
        // Confirming sign-out removes the token entry stored at sign-in, opens the sign-in screen
        // and clears the app's user.
        assertNull(stored(tokenPath));
        assertNextScreen(events, SignInActivity.class);
        assertNull(ConferenceApplication.getInstance().getFirebaseUser());
    }

    // Bob leaves the app from his events list and comes back to his events, once each
    @Test
    public void eventsListComesBackWithItsEventsOnce() {
        ConstantsHelper.setPrefsSkipWelcomePage(RuntimeEnvironment.getApplication(), true);
        SignInActivity signIn = openSignIn();
        signIn(signIn, BOB, BOB_CODE);
        // The events list is built from the exact intent that sign-in started, so it gets the same
        // extras as in the real flow.
        ActivityController<EventsListActivity> events = Robolectric.buildActivity(EventsListActivity.class,
                shadowOf(signIn).getNextStartedActivity()).setup();
        idle();

        // The same activity is stopped and restarted. A count of 2 afterwards shows that returning
        // reloads the events without adding them twice.
        events.pause().stop();
        events.restart().resume();
        idle();
        RecyclerView list = events.get().findViewById(R.id.recycler_view_events);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void profileGeneralSetUpSavesDetailsAndPhoto() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        appFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

        ProfileGeneralDetailsSetupActivity setUp = signInFromStart(ALICE, ALICE_CODE);
        // The page opens prefilled from Alice's stored profile, for example her first name and
        // company.
        assertEquals("Alice", text(setUp, R.id.edit_text_first_name));
        assertEquals("Northwind", text(setUp, R.id.edit_text_company));
        type(setUp, R.id.edit_text_position, "Lead Analyst");

        click(setUp, R.id.button_change_profile_photo);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_take_picture));
        ShadowActivity.IntentForResult capture = shadowOf(setUp).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The result carries a 40x40 bitmap under the data extra, the key where
        // ACTION_IMAGE_CAPTURE puts its thumbnail when no output file is given.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        shadowOf(setUp).receiveResult(capture.intent, Activity.RESULT_OK, photo);

        click(setUp, R.id.button_next);
        // Next saves both typed and prefilled fields under users/<uid>.
        assertEquals("Lead Analyst", stored("users/" + ALICE_UID + "/position"));
        assertEquals("Alice", stored("users/" + ALICE_UID + "/first_name"));
        // The Task overload of stored waits for the download-URL request and is true only if it
        // succeeds, which requires profile.jpg to have been uploaded.
        assertTrue(stored(ConferenceApplication.getInstance().getRootFirebaseStorage().getReference()
                .child("users").child(ALICE_UID).child("profile.jpg").getDownloadUrl()));
        assertTrue(next(setUp) instanceof ProfileContactDetailsSetupActivity);
    }

    // Skip leaves the welcome pages for the Dashboard (one event) and remembers it
    @Test
    public void skipOnTheSetUpPagesOpensTheDashboard() {
        ProfileGeneralDetailsSetupActivity general = signInFromStart(ALICE, ALICE_CODE);
        click(general, R.id.button_skip);
        // Alice has one event, so Skip starts the Dashboard and also sets the skip flag.
        assertNextScreen(general, DashboardActivity.class);
        assertTrue(ConstantsHelper.getSkipWelcomePage(general));

        // The flag is reset here so that the later assertion shows the contact page's Skip sets it
        // by itself, not by carrying it over from the general page.
        ConstantsHelper.setPrefsSkipWelcomePage(general, false);
        click(general, R.id.button_next);
        ProfileContactDetailsSetupActivity contact = next(general);
        click(contact, R.id.button_skip);
        assertNextScreen(contact, DashboardActivity.class);
        assertTrue(ConstantsHelper.getSkipWelcomePage(contact));
    }

    @Test
    public void profileContactSetUpSavesContactAndSocialLinks() {
        ProfileGeneralDetailsSetupActivity general = signInFromStart(ALICE, ALICE_CODE);
        click(general, R.id.button_next);
        ProfileContactDetailsSetupActivity contact = next(general);
        // The email field is prefilled with the address used to sign in.
        assertEquals(ALICE, text(contact, R.id.edit_text_email));
        type(contact, R.id.edit_text_contact_number, "+15550109999");

        click(contact, R.id.button_link_twitter);
        // Each link is stored as soon as its button is pressed, before Next: Twitter stores a
        // screen name and marks its button activated, and LinkedIn stores an ID and shows a user
        // name.
        assertEquals("sample_attendee", stored("users/" + ALICE_UID + "/twitter_screen_name"));
        assertTrue(contact.findViewById(R.id.button_link_twitter).isActivated());
        click(contact, R.id.button_link_linkedin);
        assertNotNull(stored("users/" + ALICE_UID + "/linkedin_id"));
        assertFalse(text(contact, R.id.text_linkedin_linked_username).isEmpty());

        click(contact, R.id.button_next);
        // The contact number, by contrast, is written only when Next is pressed.
        assertEquals("+15550109999", stored("users/" + ALICE_UID + "/contact_number"));
        assertTrue(next(contact) instanceof ProfileKeywordsSetupActivity);
    }

    @Test
    public void topicsSetUpChoosesTopicsAndJoinsATopicsSession() {
        ProfileSessionsSetupActivity sessions = openDataTopicSessions(openTopics());
        // Choosing the Data topic stores true under the keyword key k1 for Alice in the summit27
        // event.
        assertEquals(Boolean.TRUE, stored("event-user-keywords/summit27/" + ALICE_UID + "/k1"));
        RecyclerView list = sessions.findViewById(R.id.recycler_view_sessions);
        // Exactly one session, Data in Practice, matches the chosen topic.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Data in Practice", ((TextView) row(list, 0).findViewById(R.id.text_session_name)).getText().toString());

        answerJoinDialog(list, R.id.text_button_positive);
        // Confirming the join stores a participation of type reserved and selects the row's join
        // button.
        assertEquals("reserved", stored("event-session-participants/summit27/s2/" + ALICE_UID + "/type"));
        assertTrue(row(list, 0).findViewById(R.id.image_button_join_session).isSelected());
        click(sessions, R.id.button_next);
        // Next on the sessions page, the last set-up page, leads to the Dashboard.
        assertNextScreen(sessions, DashboardActivity.class);
    }

    // Nothing chosen stays put; a declined join or a cancelled unjoin changes nothing
    @Test
    public void topicsSetUpKeepsStateWhenAChoiceIsCancelled() {
        ProfileKeywordsSetupActivity topics = openTopics();
        // With no topic chosen, Next only shows a toast, and nothing is written under the user's
        // keywords.
        click(topics, R.id.button_next);
        assertEquals("No topics selected", toast());
        assertNull(stored("event-user-keywords/summit27/" + ALICE_UID));

        ProfileSessionsSetupActivity sessions = openDataTopicSessions(topics);
        RecyclerView list = sessions.findViewById(R.id.recycler_view_sessions);
        String joined = "event-session-participants/summit27/s2/" + ALICE_UID;
        // Declining the first dialog leaves the button unselected and writes no participation.
        answerJoinDialog(list, R.id.text_button_negative);
        assertFalse(row(list, 0).findViewById(R.id.image_button_join_session).isSelected());
        assertNull(stored(joined));

        answerJoinDialog(list, R.id.text_button_positive);
        // Once joined, a second tap asks to unjoin. Its negative answer keeps both the entry and
        // the selection.
        answerJoinDialog(list, R.id.text_button_negative);
        assertTrue(row(list, 0).findViewById(R.id.image_button_join_session).isSelected());
        assertNotNull(stored(joined));

        // A positive answer to the unjoin dialog removes the participation and clears the
        // selection.
        answerJoinDialog(list, R.id.text_button_positive);
        assertFalse(row(list, 0).findViewById(R.id.image_button_join_session).isSelected());
        assertNull(stored(joined));
    }

    // A push while the app is closed is shown and opens the app
    @Test
    public void pushWhileClosedShowsANotification() {
        // Clearing all three weak references means the service sees no open Dashboard or
        // notifications screen, which is the closed-app case.
        DashboardActivity.dashboardActivityWeakReference = null;
        MainNotificationActivity.mainNotificationActivityWeakReference = null;
        MainNotificationFragment.mainNotificationFragmentWeakReference = null;
        push("Keynote moves to Hall B");

        Context app = RuntimeEnvironment.getApplication();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification shows the pushed body, and tapping it starts the splash screen.
        // The has-notifications flag is kept for the next start.
        assertEquals(1, shown.size());
        assertEquals("Keynote moves to Hall B", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SplashActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ConstantsHelper.getPrefsHasNotifs(app));
    }

    // With the app open the notification leads to the notifications screen; with that screen
    // open it is refreshed instead
    @Test
    public void pushWhileOpenLeadsToOrRefreshesTheNotificationsScreen() {
        ProfileGeneralDetailsSetupActivity setUp = signInFromStart(ALICE, ALICE_CODE);
        click(setUp, R.id.button_skip);
        // next opens the Dashboard. Only the notifications-screen references are then cleared, so
        // the app counts as open while that screen counts as closed.
        next(setUp);
        MainNotificationFragment.mainNotificationFragmentWeakReference = null;
        MainNotificationActivity.mainNotificationActivityWeakReference = null;
        push("Lunch is served");
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.getAllNotifications().size());
        assertEquals(MainNotificationActivity.class.getName(), shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        MainNotificationActivity screen = launch(MainNotificationActivity.class, null);
        push("Coffee break extended");
        // With the notifications screen launched, the second push adds no notification (still one
        // in total), and the weak reference no longer points to the launched instance.
        assertNotSame(screen, MainNotificationActivity.mainNotificationActivityWeakReference.get());
        assertEquals(1, notifications.getAllNotifications().size());
    }

    // A new push token is stored where sign-in stores it while a user is signed in
    @Test
    public void refreshedPushTokenIsStoredWhileSignedIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        NotificationInstanceIdService service = Robolectric.buildService(NotificationInstanceIdService.class).create().get();
        service.onTokenRefresh();
        // Before anyone signs in, a refresh writes nothing anywhere under the token root.
        assertNull(stored("user-company-registration-tokens"));

        signInFromStart(ALICE, ALICE_CODE);
        // An older value is written first, so the assertion proves the refresh overwrote it with
        // the current instance token.
        db(tokenPath(ALICE_UID)).setValue("token-before-the-refresh");
        service.onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), stored(tokenPath(ALICE_UID)));
    }

    private static String tokenPath(String uid) {
        // Tokens are keyed by user, then company, then device, for example
        // user-company-registration-tokens/uAlice01/<COMPANY_ID>/3f9a61c0d2b7e845.
        return "user-company-registration-tokens/" + uid + "/" + ConferenceApplication.COMPANY_ID + "/" + DEVICE_ID;
    }

    private static void push(String body) {
        NotificationMessagingService service = Robolectric.buildService(NotificationMessagingService.class).create().get();
        // The message is built from the summit27 topic, an empty data map and the body. idle lets
        // the service's posted work finish before the caller asserts.
        service.onMessageReceived(new RemoteMessage("/topics/summit27", Collections.<String, String>emptyMap(), body));
        idle();
    }

    /** Alice, from the start, goes through the profile pages to the topics (the summit ahead, its sessions joinable). */
    private static ProfileKeywordsSetupActivity openTopics() {
        summitAhead();
        ProfileGeneralDetailsSetupActivity general = signInFromStart(ALICE, ALICE_CODE);
        click(general, R.id.button_next);
        ProfileContactDetailsSetupActivity contact = next(general);
        click(contact, R.id.button_next);
        return next(contact);
    }

    /** Picks the topic Data and opens its sessions. */
    private static ProfileSessionsSetupActivity openDataTopicSessions(ProfileKeywordsSetupActivity topics) {
        RecyclerView topicList = topics.findViewById(R.id.recycler_view_topics);
        // The summit offers four topics. Rows are matched by name, so Data is clicked wherever it
        // sits in the list.
        assertEquals(4, topicList.getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            View row = row(topicList, i);
            if ("Data".equals(((TextView) row.findViewById(R.id.text_keyword_name)).getText().toString())) {
                click(row.findViewById(R.id.button_keyword));
            }
        }
        click(topics, R.id.button_next);
        ProfileChooseSelectedKeywordsSetupActivity chosen = next(topics);
        RecyclerView chosenList = chosen.findViewById(R.id.recycler_view_sessions);
        // The chosen-topics page lists only the one topic picked, and tapping it opens that
        // topic's sessions.
        assertEquals(1, chosenList.getAdapter().getItemCount());
        click(row(chosenList, 0).findViewById(R.id.button_keyword));
        return next(chosen);
    }

    /** Taps the first session's join button and answers the dialog that opens. */
    private static void answerJoinDialog(RecyclerView list, int button) {
        click(row(list, 0).findViewById(R.id.image_button_join_session));
        // Callers pass text_button_positive or text_button_negative as button, and it is clicked
        // in the newest dialog.
        click(ShadowDialog.getLatestDialog().findViewById(button));
    }

    private static void requestReset(SignInActivity signIn, String email) {
        click(signIn, R.id.text_view_forgot_access_code);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edittext_email_dialog)).setText(email);
        click(dialog.findViewById(R.id.textview_continue_dialog));
    }

    private static void assertNextScreen(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The message names the screen that started nothing, instead of failing later with a null
        // pointer on intent.
        assertNotNull(from.getClass().getSimpleName() + " opened no screen", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    private static boolean stored(Task<?> download) {
        // ok[0] marks completion and ok[1] success. An array is used so the anonymous listener can
        // write them.
        final boolean[] ok = {false, false};
        download.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                ok[0] = true;
                ok[1] = task.isSuccessful();
            }
        });
        // If the task never completes within waitFor's loop, waitFor returns null and ok[1] stays
        // false, so the result is false rather than an exception.
        waitFor(() -> ok[0] ? Boolean.TRUE : null);
        return ok[1];
    }

    /** Idles until {@code condition} gives a value (work on other threads, such as the detector, posts back). */
    private static <T> T waitFor(Callable<T> condition) {
        try {
            // Up to 100 checks with an idle between each, then one last check, for at most 101
            // calls. A null from that last check is returned to the caller.
            for (int i = 0; i < 100; i++) {
                T value = condition.call();
                if (value != null) {
                    return value;
                }
                idle();
            }
            return condition.call();
        } catch (Exception e) {
            // Any exception from the condition is rethrown as an AssertionError, so the test fails
            // with it as the cause.
            throw new AssertionError(e);
        }
    }
}
