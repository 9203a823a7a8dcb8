/*
 * Robolectric tests of the news feed tab, run as ALICE against the seeded event summit27. openFeed
 * signs in through the real screens, opens the tab and keeps the activity controller in a field.
 * returnToFeed needs that controller to stop the dashboard, hand it a finished child's result and
 * resume it, so it only works after openFeed in the same test. feed and row force a fixed layout
 * on the RecyclerView so view holders exist without a window. addPost writes posts straight into
 * the database with chosen timestamps to build pages older or newer than the three seeded ones.
 * The tests cover reading, paging, empty and broken data, writing text and photo posts, likes,
 * comments, deleting and sharing.
 */
package com.dorvanor.conference.SPIGlobal.newsfeed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.dorvanor.conference.SPIGlobal.AppTest;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.SPIGlobal.activities.newsfeed.WritePostActivity;
import com.dorvanor.conference.SPIGlobal.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.SPIGlobal.camera.GalleryActivity;
import com.dorvanor.conference.SPIGlobal.camera.NewCameraActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsFeedTest extends AppTest {

    /**
     * Push keys of the seeded posts. As the tests use them, BOB_POST is the oldest of the three,
     * ERIN_POST the newest, and CAROL_POST sits between.
     */
    private static final String BOB_POST = "-P8UOIo-6JWiv7KXjw8L", CAROL_POST = "-P8dgUJ-DQcp1ERdq2FS", ERIN_POST = "-P8nzeo-KXjw8LYkx9MZ";

    /**
     * Assigned by openFeed and read by returnToFeed.
     */
    private ActivityController<DashboardActivity> dashboardController;

    /** Signs Alice in through the real screens (her profile set up earlier) and opens the News Feed tab. */
    private DashboardActivity openFeed() {
        dashboardController = dashboardControllerAs(ALICE, ALICE_CODE);
        DashboardActivity dashboard = dashboardController.get();
        click(dashboard, R.id.tab_news_feed);
        return dashboard;
    }

    /** The feed's list, laid out on a phone-sized screen. */
    private static RecyclerView feed(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_news_feed);
        // Without an exact measure and layout, the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The row of the feed at position, laid out. */
    private static View row(Activity activity, int position) {
        RecyclerView list = feed(activity);
        // scrollToPosition only takes effect on the next layout, which is why feed is called again
        // right after it.
        list.scrollToPosition(position);
        feed(activity);
        // Throws NullPointerException if position is past the last adapter item.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(Activity activity, int position, int id) {
        return text(row(activity, position), id);
    }

    /**
     * timestamp is in milliseconds, as the callers show by stepping 60000 per minute. push gives
     * each post a new key, and idle lets the app's listeners see it.
     */
    private static void addPost(String author, String content, long timestamp) {
        Map<String, Object> post = new HashMap<>();
        post.put("author_id", author);
        post.put("content", content);
        post.put("created_at_timestamp", timestamp);
        db("event-posts/summit27").push().setValue(post);
        idle();
    }

    /** The view of this id on the feed screen itself. */
    private static View feedView(DashboardActivity dashboard, int id) {
        return shown(dashboard).getView().findViewById(id);
    }

    /** The user scrolls down from the top of the feed to its end. */
    private static void scrollToTheEnd(DashboardActivity dashboard) {
        // Starts from the top so the large scrollBy always travels to the real end, wherever an
        // earlier call left the list.
        feed(dashboard).scrollToPosition(0);
        feed(dashboard).scrollBy(0, 100000);
        idle();
    }

    /** Brings the dashboard back on screen with the result of the screen it had opened, as the system does. */
    private DashboardActivity returnToFeed(Activity closed) {
        // Fails early if the child screen never finished, rather than faking a result it did not
        // give.
        assertTrue(closed.isFinishing());
        // The dashboard is paused and stopped while the child has the screen; it gets the child's
        // result while stopped, then comes back through restart, start and resume.
        dashboardController.pause().stop();
        answer(dashboardController.get(), closed);
        dashboardController.restart().start().resume();
        idle();
        return dashboardController.get();
    }

    /** From the feed: Write a post, then the photo button and the given choice of its sheet. */
    private WritePostActivity writePostWithPhotoChoice(int choice) {
        // Storage and camera are granted up front so neither photo choice stops at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        DashboardActivity dashboard = openFeed();
        click(dashboard, R.id.textview_write_post_button);
        WritePostActivity write = next(dashboard);
        click(write, R.id.image_button_camera);
        // choice is the id of a button in the photo sheet, either the camera roll or the
        // take-photo button.
        click(latestDialog().findViewById(choice));
        return write;
    }

    private static Menu toolbarMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Fails the test at once if no dialog has been shown yet, rather than failing later on a null.
     */
    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void readsTheFeedNewestFirstWithAuthorsLikesAndPhotos() {
        DashboardActivity dashboard = openFeed();

        // Three seeded posts, newest first: the one by ERIN_POST's author at row 0, Carol's at 1,
        // Bob's at 2.
        assertEquals(3, feed(dashboard).getAdapter().getItemCount());
        assertEquals("Our booth photo wall is ready.", rowText(dashboard, 0, R.id.textview_post_message));
        assertEquals("Erin Evans", rowText(dashboard, 0, R.id.textview_post_user_name));
        // The wording follows the count: one like reads "1 like", two read "2 likes", and zero
        // shows the prompt checked on row 1.
        assertEquals("1 like", rowText(dashboard, 0, R.id.textview_post_likes));
        assertEquals(View.VISIBLE, row(dashboard, 0).findViewById(R.id.image_post_photo).getVisibility());
        assertEquals("Carol Castillo", rowText(dashboard, 1, R.id.textview_post_user_name));
        assertEquals("Be the first to like this post!", rowText(dashboard, 1, R.id.textview_post_likes));
        assertEquals(View.GONE, row(dashboard, 1).findViewById(R.id.image_post_photo).getVisibility());
        assertEquals("Looking forward to the summit!", rowText(dashboard, 2, R.id.textview_post_message));
        assertEquals("2 likes", rowText(dashboard, 2, R.id.textview_post_likes));
        // "Liked" on row 2 means ALICE's own like of that post is already seeded.
        assertEquals("Liked", rowText(dashboard, 2, R.id.textview_post_like_button));
    }

    @Test
    public void loadsOlderPostsFivePerPageOnScroll() {
        // Each added post is a minute older than the oldest seeded one: 3 seeded plus 4 added
        // makes 7 posts. A first page of 5 holds the 3 seeded posts and Older posts 1 and 2, so
        // row 4 is Older post 2.
        long oldest = (Long) stored("event-posts/summit27/-P8UOIo-6JWiv7KXjw8L/created_at_timestamp");
        for (int i = 1; i <= 4; i++) {
            addPost("uBob0002", "Older post " + i, oldest - i * 60000L);
        }
        DashboardActivity dashboard = openFeed();
        RecyclerView list = feed(dashboard);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Older post 2", rowText(dashboard, 4, R.id.textview_post_message));

        // The user scrolls down from the top of the list to its end.
        list.scrollToPosition(0);
        // Scrolling to the end loads the next page, which adds Older posts 3 and 4: 5 + 2 = 7
        // rows, the oldest at row 6.
        feed(dashboard).scrollBy(0, 100000);
        idle();
        assertEquals(7, feed(dashboard).getAdapter().getItemCount());
        assertEquals("Older post 4", rowText(dashboard, 6, R.id.textview_post_message));
    }

    @Test
    public void anEventWithoutPostsShowsTheEmptyFeed() {
        // Writing null removes every post of the event. The feed then hides the progress bar and
        // shows the empty text instead of spinning.
        db("event-posts/summit27").setValue(null);
        DashboardActivity dashboard = openFeed();

        assertEquals(0, feed(dashboard).getAdapter().getItemCount());
        assertEquals(View.GONE, feedView(dashboard, R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, feedView(dashboard, R.id.textview_empty_text).getVisibility());
    }

    @Test
    public void scrollingPastTheOldestPostEndsTheLoading() {
        // Two older posts make exactly 5 posts, one full first page. The scroll asks for more,
        // gets none, and the count stays 5 with the progress bar hidden.
        long oldest = (Long) stored("event-posts/summit27/" + BOB_POST + "/created_at_timestamp");
        addPost("uBob0002", "Older post 1", oldest - 60000L);
        addPost("uBob0002", "Older post 2", oldest - 120000L);
        DashboardActivity dashboard = openFeed();
        assertEquals(5, feed(dashboard).getAdapter().getItemCount());

        scrollToTheEnd(dashboard);
        assertEquals(5, feed(dashboard).getAdapter().getItemCount());
        assertEquals(View.GONE, feedView(dashboard, R.id.progress_bar).getVisibility());
    }

    @Test
    public void aPostPushedOffTheFirstPageByANewOneComesBackOnScroll() {
        long oldest = (Long) stored("event-posts/summit27/" + BOB_POST + "/created_at_timestamp");
        // The new post is stamped a minute after the newest seeded one, so it lands at row 0.
        long newest = (Long) stored("event-posts/summit27/" + ERIN_POST + "/created_at_timestamp");
        addPost("uBob0002", "Older post 1", oldest - 60000L);
        addPost("uBob0002", "Older post 2", oldest - 120000L);
        DashboardActivity dashboard = openFeed();

        // Another participant posts while the feed is open: the first page now ends a post earlier.
        addPost("uCarol03", "Fresh from the keynote", newest + 60000L);
        // The first page now holds the fresh post, the 3 seeded posts and Older post 1, which is 5
        // rows.
        assertEquals(5, feed(dashboard).getAdapter().getItemCount());
        assertEquals("Fresh from the keynote", rowText(dashboard, 0, R.id.textview_post_message));

        scrollToTheEnd(dashboard);
        // The next page brings back Older post 2 as row 5, 6 rows in all.
        assertEquals(6, feed(dashboard).getAdapter().getItemCount());
        assertEquals("Older post 2", rowText(dashboard, 5, R.id.textview_post_message));
    }

    @Test
    public void aPostWhoseAuthorIsGoneLeavesTheRestOfTheFeedShown() {
        long oldest = (Long) stored("event-posts/summit27/" + BOB_POST + "/created_at_timestamp");
        // uGone999 has no profile in the seeded data. The 3 rows show that its post is dropped,
        // not listed, and the cleared progress bar shows that loading still ends.
        addPost("uGone999", "Written by a removed account", oldest - 60000L);
        DashboardActivity dashboard = openFeed();

        assertEquals(3, feed(dashboard).getAdapter().getItemCount());
        assertEquals("Our booth photo wall is ready.", rowText(dashboard, 0, R.id.textview_post_message));
        assertEquals(View.GONE, feedView(dashboard, R.id.progress_bar).getVisibility());
    }

    @Test
    public void writesATextPost() {
        DashboardActivity dashboard = openFeed();
        click(dashboard, R.id.textview_write_post_button);
        WritePostActivity write = next(dashboard);

        // clickMenuItem returns true when the item was handled. An empty post gives a toast and
        // keeps the screen open.
        assertTrue(shadowOf(write).clickMenuItem(R.id.item_write_post));
        assertEquals("Please input valid content", toast());
        assertFalse(write.isFinishing());

        // The surrounding spaces are typed on purpose: row 0 later shows the text trimmed.
        type(write, R.id.edit_text_post, "  Hello from the summit  ");
        shadowOf(write).clickMenuItem(R.id.item_write_post);
        idle();
        assertEquals("Successfully written a post!", toast());
        dashboard = returnToFeed(write);

        // 3 seeded posts plus the new one make 4, with the new post first.
        assertEquals(4, feed(dashboard).getAdapter().getItemCount());
        assertEquals("Hello from the summit", rowText(dashboard, 0, R.id.textview_post_message));
        assertEquals("Alice Arden", rowText(dashboard, 0, R.id.textview_post_user_name));
    }

    @Test
    public void postsAPhotoPickedFromTheGallery() throws Exception {
        WritePostActivity write = writePostWithPhotoChoice(R.id.textview_open_camera_roll_button);
        GalleryActivity gallery = next(write);

        // The system gallery is another program: it answers with the Uri of the picked picture.
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A small single-colour PNG written to the cache dir is enough for the app to decode a
        // real file from the returned Uri.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        // The user picks the first overlay.
        RecyclerView filters = gallery.findViewById(R.id.recycler_view_filters);
        // Laid out wide enough for the filter row at position 1 to get a view holder that can be
        // clicked.
        filters.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        filters.layout(0, 0, 1000, 100);
        click(filters.findViewHolderForAdapterPosition(1).itemView);
        // Tapping filter 1 moves the filter pager to page 1.
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.view_pager_filters)).getCurrentItem());
        click(gallery, R.id.button_use_photo);
        assertTrue(gallery.isFinishing());
        // answer hands the finished gallery's result to the write screen, which then shows the
        // photo.
        answer(write, gallery);
        assertEquals(View.VISIBLE, write.findViewById(R.id.image_post_photo).getVisibility());

        type(write, R.id.edit_text_post, "Booth selfie");
        shadowOf(write).clickMenuItem(R.id.item_write_post);
        idle();
        assertEquals("Successfully written a post!", toast());
        DashboardActivity dashboard = returnToFeed(write);

        assertEquals("Booth selfie", rowText(dashboard, 0, R.id.textview_post_message));
        assertEquals(View.VISIBLE, row(dashboard, 0).findViewById(R.id.image_post_photo).getVisibility());
    }

    @Test
    public void takesAPhotoWithTheCameraThenEditsIt() {
        // giveBackCamera changes ShadowCamera's static camera list, so the finally block clears it
        // for tests that run after this one.
        giveBackCamera();
        try {
            WritePostActivity write = writePostWithPhotoChoice(R.id.textview_take_photo_button);
            NewCameraActivity camera = next(write);
            click(camera, R.id.button_take_photo);
            assertTrue(camera.isFinishing());
            answer(write, camera);

            // The photo opens in the editor, which can go back to the camera.
            GalleryActivity editor = next(write);
            assertNotNull(((ImageView) editor.findViewById(R.id.image_selected_photo)).getDrawable());
            // Going back to the camera ends the editor, and the write screen reopens the camera,
            // which is picked up again below.
            click(editor, R.id.button_back_to_camera);
            answer(write, editor);
            camera = next(write);
            click(camera, R.id.button_take_photo);
            answer(write, camera);
            editor = next(write);
            click(editor, R.id.button_use_photo);
            answer(write, editor);
            assertEquals(View.VISIBLE, write.findViewById(R.id.image_post_photo).getVisibility());
        } finally {
            ShadowCamera.clearCameraInfo();
        }
    }

    @Test
    public void aPickThatCannotBeOpenedLeavesThePostWithoutAPhoto() {
        WritePostActivity write = writePostWithPhotoChoice(R.id.textview_open_camera_roll_button);
        GalleryActivity gallery = next(write);
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // The file is never created, so opening the returned Uri fails. The app shows a toast,
        // closes the gallery, and the post keeps no photo.
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        idle();
        assertEquals("Sorry, this photo could not be opened", toast());
        assertTrue(gallery.isFinishing());
        answer(write, gallery);
        assertEquals(View.GONE, write.findViewById(R.id.image_post_photo).getVisibility());
    }

    @Test
    public void likesAndUnlikesAPost() {
        DashboardActivity dashboard = openFeed();
        // Row 1 (Carol's post) starts with no likes. The tap stores true under the post and
        // ALICE's id and sets total_likes to 1.
        click(row(dashboard, 1).findViewById(R.id.textview_post_like_button));
        assertEquals(Boolean.TRUE, stored("event-post-likes/summit27/" + CAROL_POST + "/uAlice01"));
        assertEquals(1L, stored("event-posts/summit27/" + CAROL_POST + "/total_likes"));
        assertEquals("Liked", rowText(dashboard, 1, R.id.textview_post_like_button));
        assertEquals("1 like", rowText(dashboard, 1, R.id.textview_post_likes));

        // The second tap deletes ALICE's like entry, and the row falls back to "Like" and the
        // zero-likes prompt.
        click(row(dashboard, 1).findViewById(R.id.textview_post_like_button));
        assertNull(stored("event-post-likes/summit27/" + CAROL_POST + "/uAlice01"));
        assertEquals("Like", rowText(dashboard, 1, R.id.textview_post_like_button));
        assertEquals("Be the first to like this post!", rowText(dashboard, 1, R.id.textview_post_likes));
    }

    @Test
    public void commentsOnAPostAndSeesCommentsLive() {
        DashboardActivity dashboard = openFeed();
        // Row 2 is BOB_POST, which has one seeded comment.
        click(row(dashboard, 2).findViewById(R.id.textview_comment_button));
        WriteCommentActivity comments = next(dashboard);
        assertEquals("Looking forward to the summit!", text(comments, R.id.textview_post_message));
        RecyclerView list = comments.findViewById(R.id.recycler_view_comments);
        assertEquals(1, list.getAdapter().getItemCount());

        click(comments, R.id.textview_post_comment_button);
        assertEquals("You cannot send a blank comment", toast());

        type(comments, R.id.edit_text_comment_box, "See you there");
        click(comments, R.id.textview_post_comment_button);
        // A comment is sent only after the dialog's positive button is tapped. It then raises
        // total_comments from 1 to 2.
        click(latestDialog().findViewById(R.id.text_button_positive));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2L, stored("event-posts/summit27/" + BOB_POST + "/total_comments"));

        // Another participant's comment arrives while the screen is open.
        Map<String, Object> comment = new HashMap<>();
        comment.put("comment", "Same here");
        comment.put("comment_by", "uCarol03");
        // Stamped a second ahead of now so it sorts after the comment just sent.
        comment.put("timestamp", System.currentTimeMillis() + 1000);
        db("event-post-comments/summit27/" + BOB_POST).push().setValue(comment);
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void commentScreenKeepsThePhotoAndCountsLikesFromItsOwnTotal() {
        DashboardActivity dashboard = openFeed();
        click(row(dashboard, 0).findViewById(R.id.textview_comment_button));
        WriteCommentActivity comments = next(dashboard);
        // This screen formats counts as "N likes" even for one, unlike the feed's "1 like".
        assertEquals("1 likes", text(comments, R.id.textview_post_likes));

        // A change to the post (here Bob's like removed elsewhere) rebuilds it from its snapshot.
        db("event-post-likes/summit27/" + ERIN_POST + "/uBob0002").setValue(null);
        idle();
        assertEquals("0 likes", text(comments, R.id.textview_post_likes));
        assertEquals(View.VISIBLE, comments.findViewById(R.id.image_post_photo).getVisibility());

        // Two quick taps: the count follows the screen's own total before the backend answers.
        comments.findViewById(R.id.textview_post_like_button).performClick();
        assertEquals("1 likes", text(comments, R.id.textview_post_likes));
        assertEquals("Liked", text(comments, R.id.textview_post_like_button));
        comments.findViewById(R.id.textview_post_like_button).performClick();
        assertEquals("0 likes", text(comments, R.id.textview_post_likes));
        idle();
        assertEquals("0 likes", text(comments, R.id.textview_post_likes));
        // With Bob's like removed earlier and ALICE's like and unlike cancelling out, the post's
        // likes node is empty, so nothing is stored.
        assertNull(stored("event-post-likes/summit27/" + ERIN_POST));
    }

    @Test
    public void deletesOwnPostOnly() {
        // The timestamp puts ALICE's post above the seeded ones: row 0, with the ERIN_POST row
        // moved to 1.
        addPost("uAlice01", "Remove me later", 1797500000000L);
        DashboardActivity dashboard = openFeed();
        click(row(dashboard, 1).findViewById(R.id.textview_comment_button));
        WriteCommentActivity others = next(dashboard);
        // Another author's post offers no options item in the toolbar, so it cannot be deleted
        // from here.
        assertNull(toolbarMenu(others).findItem(R.id.item_show_options));

        click(row(dashboard, 0).findViewById(R.id.textview_comment_button));
        WriteCommentActivity own = next(dashboard);
        assertTrue(toolbarMenu(own).performIdentifierAction(R.id.item_show_options, 0));
        idle();
        click(latestDialog().findViewById(R.id.textview_delete_post_button));
        // Only the 3 seeded posts remain once the delete is written.
        assertEquals(3L, (long) ((Map<?, ?>) stored("event-posts/summit27")).size());
        // The confirmation dialog stays up while the screen waits; the screen closes after the
        // wait below.
        assertTrue(latestDialog().isShowing());
        wait(3);
        assertTrue(own.isFinishing());
        // After the delete, the feed is back to the seeded 3 rows with Erin's post first.
        assertEquals(3, feed(dashboard).getAdapter().getItemCount());
        assertEquals("Our booth photo wall is ready.", rowText(dashboard, 0, R.id.textview_post_message));
    }

    @Test
    public void sharesAPostPhotoAndOpensItsAuthorsProfile() {
        // Storage access is granted so the share of the post photo is not stopped by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DashboardActivity dashboard = openFeed();
        click(row(dashboard, 0).findViewById(R.id.image_news_feed_share));
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Tapping the author's name on a row opens that author's profile.
        click(row(dashboard, 0).findViewById(R.id.textview_post_user_name));
        ViewProfileActivity profile = next(dashboard);
        assertEquals("Erin Evans", text(profile, R.id.text_user_name));
    }
}
