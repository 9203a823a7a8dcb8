/*
 * Checks the leaderboards reached from the Info screen, the documents screen's storage-permission
 * flow and its PDFs, and a leaderboard reloaded during lifecycle changes. The helpers replay the
 * system's permission answer, poll until a PDF has pages, and flatten each list row into one
 * string so a whole list can be compared as a list of strings.
 */
package com.dorvanor.conference.SPIGlobal.dashboard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.PdfViewActivity;
import com.dorvanor.conference.SPIGlobal.fragments.GameMechanicsFragment;
import com.dorvanor.conference.SPIGlobal.fragments.leaderboards.LimitedLeaderboardWinnersFragment;
import com.dorvanor.conference.SPIGlobal.fragments.leaderboards.OptimizedLeaderboardsFragment;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LeaderboardAndDocumentsTest extends DashboardAppTest {

    /**
     * READ and WRITE are granted together; answerStoragePermission expects READ as the first
     * permission requested.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void leaderboardFromInfoRanksByPointsWithItsWinnersAndGameMechanics() {
        DashboardActivity dashboard = dashboardAs(BOB, BOB_CODE);
        click(dashboard, R.id.button_view_leaderboards);
        assertTrue(shown(dashboard) instanceof OptimizedLeaderboardsFragment);
        // Each row becomes its number, name and points joined by spaces, such as "1 Erin Evans 30
        // pts".
        List<String> ranks = rows(dashboard, R.id.recycler_view_leaderboard,
                R.id.textview_number, R.id.textview_user_name, R.id.textview_user_points);
        // subList(0, 3) compares only the top three ranks.
        assertEquals(Arrays.asList("1 Erin Evans 30 pts", "2 Bob Brennan 15 pts", "3 Alice Arden 5 pts"), ranks.subList(0, 3));

        // The leaderboard's toolbar item titled Info has no art, so it shows as a button and opens
        // the winners.
        tapToolbarButton(dashboard, "Info");
        assertTrue(shown(dashboard) instanceof LimitedLeaderboardWinnersFragment);
        assertEquals(Arrays.asList("1st Erin Evans"),
                rows(dashboard, R.id.recycler_view_leaderboard, R.id.textview_number, R.id.textview_user_name));

        // Back returns to Info, which holds the game-mechanics button.
        dashboard.onBackPressed();
        idle();
        // Granted before the tap, so the PDF loads without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ, WRITE);
        click(dashboard, R.id.button_view_game_mechanics);
        assertTrue(shown(dashboard) instanceof GameMechanicsFragment);
        PDFView document = shown(dashboard).getView().findViewById(R.id.pdf_view);
        // The PDF loads in the background, so pages are polled before the count is asserted.
        waitForPages(document);
        assertTrue(document.getPageCount() > 0);
    }

    @Test
    public void documentsWaitForTheStoragePermissionThenOpenAsPdf() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);

        // Refused: the list stays empty.
        openDrawerEntry(dashboard, "Documents");
        // The first visit asks for storage; a refusal gives a toast and an empty list.
        answerStoragePermission(dashboard, PackageManager.PERMISSION_DENIED);
        assertEquals("Sorry, user permission is denied", toast());
        assertEquals(0, ((RecyclerView) dashboard.findViewById(R.id.recycler_view_documents)).getAdapter().getItemCount());

        // Allowed on the next visit: the event's PDFs by name.
        openDrawerEntry(dashboard, "Info");
        openDrawerEntry(dashboard, "Documents");
        // Granted before the answer arrives, so any permission check made afterwards finds storage
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ, WRITE);
        answerStoragePermission(dashboard, PackageManager.PERMISSION_GRANTED);
        RecyclerView list = laidOut((RecyclerView) dashboard.findViewById(R.id.recycler_view_documents));
        assertEquals(Arrays.asList("Event Programme", "Game Mechanics"),
                rows(dashboard, R.id.recycler_view_documents, R.id.textview_file_name));

        // Row 0 is "Event Programme", going by the order asserted above.
        click(list.getChildAt(0).findViewById(R.id.textview_file_name));
        Activity viewer = next(dashboard);
        assertTrue(viewer instanceof PdfViewActivity);
        assertEquals("Event Programme", text(viewer, R.id.text_toolbar_normal_title));
        PDFView document = viewer.findViewById(R.id.pdf_view);
        waitForPages(document);
        assertTrue(document.getPageCount() > 0);
        // The progress bar is hidden once the document has loaded.
        assertEquals(View.GONE, viewer.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void aDocumentWithATwoLetterNameOpens() {
        // Renamed before dashboardAs so the list loads the new name; in name order "QA" comes
        // after "Game Mechanics", at row 1.
        db("event-documents/summit27/doc1/name").setValue("QA");
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ, WRITE);
        openDrawerEntry(dashboard, "Documents");
        RecyclerView list = laidOut((RecyclerView) dashboard.findViewById(R.id.recycler_view_documents));
        click(list.getChildAt(1).findViewById(R.id.textview_file_name));
        Activity viewer = next(dashboard);
        assertEquals("QA", text(viewer, R.id.text_toolbar_normal_title));
        PDFView document = viewer.findViewById(R.id.pdf_view);
        waitForPages(document);
        assertTrue(document.getPageCount() > 0);
    }

    @Test
    public void leaderboardReloadedTwiceInQuickSuccessionShowsEveryoneOnce() {
        // Keeps the controller to drive the Dashboard through stop and restart.
        ActivityController<DashboardActivity> dashboard = dashboardControllerAs(BOB, BOB_CODE);
        click(dashboard.get(), R.id.button_view_leaderboards);
        // Away and back twice before the board has reloaded.
        dashboard.pause().stop().restart().start().resume();
        dashboard.pause().stop().restart().start().resume();
        idle();
        assertEquals(Arrays.asList("1 Erin Evans", "2 Bob Brennan", "3 Alice Arden", "4 Carol Castillo", "5 Dan Dizon"),
                rows(dashboard.get(), R.id.recycler_view_leaderboard, R.id.textview_number, R.id.textview_user_name));
    }

    /** The system's permission dialog answers the storage request the screen made. */
    private static void answerStoragePermission(DashboardActivity dashboard, int result) {
        // The request must name READ first; Robolectric records the permission dialog as an
        // activity started for result, and that intent is taken here.
        assertEquals(READ, shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);
        Intent request = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        // Names and results are parallel arrays under the platform's permission-result extras, one
        // READ entry with its answer.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {READ})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(dashboard).receiveResult(request, Activity.RESULT_OK, answer);
        idle();
    }

    private static void waitForPages(PDFView document) {
        // Each idle sleeps 5 × 20 ms, so 100 rounds wait at least 10 s; the loop stops as soon as
        // any page exists, and the caller's assert fails if none did.
        for (int i = 0; i < 100 && document.getPageCount() == 0; i++) {
            idle();
        }
    }

    /** Each row of a list on screen, its texts joined by spaces. */
    private static List<String> rows(Activity activity, int listId, int... textIds) {
        // laidOut gives a 5000-pixel height, so every row exists as a child before the children
        // are read.
        RecyclerView list = laidOut((RecyclerView) activity.findViewById(listId));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : textIds) {
                // A space goes only between texts, so "1", "Erin Evans" and "30 pts" become "1
                // Erin Evans 30 pts".
                row.append(row.length() > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }
}
