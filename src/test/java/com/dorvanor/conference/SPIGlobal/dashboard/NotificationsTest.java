/*
 * Drives the notifications feature end to end on Robolectric: announcements are written to the
 * test database, the dashboard is opened as a participant, and the Announcements and Activities
 * tabs are read back row by row. Announcements show newest first and only when they carry the push
 * type, with the two the tests expect from the seed at the end. Activity rows open the post they
 * refer to. A push handed to the messaging service is followed through its notification's content
 * intent into the notifications screen. The helpers at the end write announcement records, reach
 * the list on a pager page and collect row texts by scrolling.
 */
package com.dorvanor.conference.SPIGlobal.dashboard;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.SPIGlobal.activities.notifications.MainNotificationActivity;
import com.dorvanor.conference.SPIGlobal.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.SPIGlobal.services.NotificationMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends DashboardAppTest {

    @Test
    public void notificationsFromInfoListAnnouncementsPageByPageAndActivitiesThatOpenTheirPost() {
        // Each announcement is sent 60000 ms (one minute) after the one before, so Announcement 6
        // has the latest send time and must head the list.
        for (int i = 1; i <= 6; i++) {
            announce("Announcement " + i, 1797500000000L + i * 60000L, true);
        }
        // Sent by e-mail only: not an announcement of the app.
        announce("E-mail only", 1797600000000L, false);
        DashboardActivity dashboard = dashboardAs(BOB, BOB_CODE);

        tapToolbarButton(dashboard, "Notifications");
        assertTrue(shown(dashboard) instanceof MainNotificationFragment);
        assertEquals("Notifications", text(dashboard, R.id.text_toolbar_normal_title));
        View page = shown(dashboard).getView();
        TabLayout tabs = page.findViewById(R.id.tabs);
        assertEquals("Announcements", tabs.getTabAt(0).getText());
        assertEquals("Activities", tabs.getTabAt(1).getText());

        // The six pushed announcements come first, newest to oldest, then the two from the seed.
        // "E-mail only" is absent because it has no push type, even though its send time is later
        // than all six.
        assertEquals(Arrays.asList("Announcement 6", "Announcement 5", "Announcement 4", "Announcement 3",
                "Announcement 2", "Announcement 1", "Registration opens at 8:00 on day one.",
                "Welcome to the SPI Global Summit 2027!"), scrollThrough(listOnPage(page, 0)));

        // idle lets the Activities page's fragment and its read settle before its list is fetched.
        tabs.getTabAt(1).select();
        idle();
        RecyclerView activities = listOnPage(page, 1);
        assertEquals(Arrays.asList("Erin commented on your post.", "Alice liked your post."), scrollThrough(activities));
        // Row 0 is the comment activity. Tapping its post layout starts the next activity, which
        // must show that post's message.
        click(activities.getChildAt(0).findViewById(R.id.layout_post_main));
        Activity post = next(dashboard);
        assertTrue(post instanceof WriteCommentActivity);
        assertEquals("Looking forward to the summit!", text(post, R.id.textview_post_message));
    }

    @Test
    public void aPushOnTheDashboardOpensTheNotificationsScreen() {
        DashboardActivity dashboard = dashboardAs(BOB, BOB_CODE);
        // The service is created directly and handed a message, as if one had arrived while the
        // dashboard is open.
        Robolectric.setupService(NotificationMessagingService.class)
                .onMessageReceived(new RemoteMessage("organisers", null, "Doors open at 9"));
        idle();

        NotificationManager manager = (NotificationManager) dashboard.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // The notification posted last is taken as the one for this message. Its content intent's
        // saved Intent is launched to get the screen a tap would open.
        Notification push = shown.get(shown.size() - 1);
        Activity screen = launch(MainNotificationActivity.class, shadowOf(push.contentIntent).getSavedIntent());
        // The screen's pager is passed straight to listOnPage, which accepts a ViewPager as it is.
        assertEquals(Arrays.asList("Registration opens at 8:00 on day one.", "Welcome to the SPI Global Summit 2027!"),
                scrollThrough(listOnPage(screen.findViewById(R.id.viewpager), 0)));
        assertEquals(Arrays.asList("Erin commented on your post.", "Alice liked your post."),
                scrollThrough(listOnPage(screen.findViewById(R.id.viewpager), 1)));
    }

    @Test
    public void olderAnnouncementsShowWhenTheNewestWereSentByEmailOnly() {
        // All five have later send times than the seed's announcements but no push type, so none
        // may take a place in the list.
        for (int i = 1; i <= 5; i++) {
            announce("E-mail only " + i, 1797600000000L + i * 60000L, false);
        }
        DashboardActivity dashboard = dashboardAs(BOB, BOB_CODE);
        tapToolbarButton(dashboard, "Notifications");
        View page = shown(dashboard).getView();
        assertEquals(Arrays.asList("Registration opens at 8:00 on day one.", "Welcome to the SPI Global Summit 2027!"),
                scrollThrough(listOnPage(page, 0)));
        // The empty state stays hidden because the older announcements still fill the list.
        assertEquals(View.GONE, page.findViewById(R.id.textview_empty_state_text).getVisibility());
    }

    private static void announce(String body, long sendBy, boolean push) {
        Map<String, Object> notification = new HashMap<>();
        notification.put("body", body);
        notification.put("send_by_timestamp", sendBy);
        if (push) {
            // An announcement without a types map is e-mail only; pushed ones carry types.push =
            // true.
            notification.put("types", Collections.singletonMap("push", true));
        }
        // push() gives each announcement its own generated key under the summit's node, so equal
        // bodies never overwrite each other.
        db("event-notifications/summit27").push().setValue(notification);
    }

    /** The list of the pager's page at this position. */
    private static RecyclerView listOnPage(View pager, int position) {
        // Takes either the ViewPager itself or a view that contains one with the id viewpager.
        ViewPager viewPager = pager instanceof ViewPager ? (ViewPager) pager : (ViewPager) pager.findViewById(R.id.viewpager);
        // instantiateItem adds the page's fragment in a pending transaction and finishUpdate
        // commits it. The fragment then has a view even if the pager never laid that page out;
        // without this, getView could return null.
        Object page = viewPager.getAdapter().instantiateItem(viewPager, position);
        viewPager.getAdapter().finishUpdate(viewPager);
        return ((Fragment) page).getView().findViewById(R.id.recycler_view_list);
    }

    /** Scrolls a list to its end the way a user does, and gives the messages of its rows in order. */
    private static List<String> scrollThrough(RecyclerView list) {
        List<String> messages = new ArrayList<>();
        // Ten rounds of 150 px cover at most 1500 px of scrolling. Positions of a longer list past
        // that point are never read.
        for (int round = 0; round < 10; round++) {
            // A small window on the list: a few rows at a time.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            // A 200 px window moved by 150 px overlaps the last one by 50 px, so no row between
            // rounds is skipped. A row seen twice is written to the same position again.
            list.layout(0, 0, 480, 200);
            for (int i = 0; i < list.getChildCount(); i++) {
                int position = list.getChildAdapterPosition(list.getChildAt(i));
                String message = text(list.getChildAt(i), R.id.textview_notification_message);
                // Rows are stored by adapter position, padded with null, so the result follows the
                // list's order whatever order the children come in. A position never laid out
                // stays null.
                while (messages.size() <= position) {
                    messages.add(null);
                }
                messages.set(position, message);
            }
            list.scrollBy(0, 150);
            // idle lets rows that are added once the end is reached post before the next round
            // measures again.
            idle();
        }
        return messages;
    }
}
