/*
 * Opens the Social Feed screen from the drawer and checks each of its three pager pages in turn.
 * The first page ends on its network-error message, and the second lists at least one tweet. The
 * third asks the user to connect; once the login screen's result is handed back to the dashboard,
 * it lists two posts. `page` lays the pager out at a fixed size before it reads a page's view, and
 * the polling loops give up after 50 idle passes, so a load that never ends fails an assertion
 * instead of hanging the test.
 */
package com.dorvanor.conference.SPIGlobal.info;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvanor.conference.SPIGlobal.AppTest;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.fragments.socialmedia.SocialFeedFragment;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramWebViewActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialFeedTest extends AppTest {

    @Test
    public void facebookTwitterAndInstagramFeeds() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        openDrawerEntry(dashboard, "Social Feed");
        SocialFeedFragment social = shown(dashboard);
        ViewPager pager = dashboard.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());

        View facebook = page(social, 0);
        // Runs idle passes while the first page's progress bar is visible, and stops at the first
        // pass where it is not. If the bar is still up after 50 passes, the assertion below fails.
        for (int i = 0; i < 50 && facebook.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE; i++) {
            idle();
        }
        // Facebook's servers can't be reached from here: the request fails and the page says so.
        assertEquals(View.VISIBLE, facebook.findViewById(R.id.linearlayout_network_error_message).getVisibility());

        // Each page is fetched only after switching to it and letting the pager settle.
        pager.setCurrentItem(1);
        idle();
        RecyclerView tweets = page(social, 1).findViewById(R.id.recycler_view);
        assertTrue(tweets.getAdapter().getItemCount() > 0);

        pager.setCurrentItem(2);
        View instagram = page(social, 2);
        // Waits until the Instagram page has finished its first load, so that its unauthorized
        // message is final.
        awaitInstagram(instagram);
        assertEquals(View.VISIBLE, instagram.findViewById(R.id.linearlayout_unauthorized_message).getVisibility());
        click(instagram.findViewById(R.id.button_connect_instagram));
        InstagramWebViewActivity login = next(dashboard);
        // Delivers the login screen's result code and intent to the dashboard under the intent the
        // dashboard started for a result, as the system does on return.
        shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivityForResult().intent,
                shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Handing over the result makes the page load again, so the test waits a second time
        // before it reads the posts.
        awaitInstagram(instagram);
        RecyclerView posts = instagram.findViewById(R.id.recycler_view);
        assertEquals(2, posts.getAdapter().getItemCount());
        assertEquals("Main hall before the keynote #fortesting", text(row(posts, 0), R.id.textview_caption));
    }

    /** The page at position, once the pager has laid it out. */
    private static View page(SocialFeedFragment social, int position) {
        // Measures and lays out the pager at an exact 1080 by 1920 so it has pages to show. The
        // idle after layout lets the pages build their views before `getView()` is read.
        ViewPager pager = social.getView().findViewById(R.id.viewpager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1920);
        idle();
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /**
     * The first idle runs pending work before the loop checks anything; without it, a bar not yet
     * shown would end the loop at once. After that, the loop polls up to 50 times like the
     * Facebook wait.
     */
    private static void awaitInstagram(View page) {
        idle();
        for (int i = 0; i < 50 && page.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE; i++) {
            idle();
        }
    }
}
