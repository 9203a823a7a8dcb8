/*
 * Walks through the exhibitors feature reached from the drawer: the list, an exhibitor's details,
 * opening its website, writing a review and scanning a booth's QR code with the back camera.
 * Scanning the opened exhibitor's code ("p4" for the second row) finishes the scan with RESULT_OK.
 * It also marks that row's trade checkbox once the list is shown again. A code for another booth
 * ("p3") shows a refusal dialog, stores nothing for the participant and finishes the scan with
 * RESULT_CANCELED.
 */
package com.dorvanor.conference.SPIGlobal.info;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;

import com.dorvanor.conference.SPIGlobal.AppTest;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.review.WriteReviewActivity;
import com.dorvanor.conference.SPIGlobal.fragments.exhibitors.ExhibitorDetailsFragment;
import com.dorvanor.conference.SPIGlobal.qr.barcode.ScanQrWithToolbarActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExhibitorsTest extends AppTest {

    /** The drawer's title for the exhibitors feature. */
    private static final String EXHIBITORS = "Infinity Awards Winners";

    /** The phone has a back camera and the app may use it. */
    @Before
    public void giveTheCamera() {
        giveBackCamera();
    }

    @Test
    public void exhibitorDetailsWebsiteReviewAndBoothScan() throws Exception {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        openDrawerEntry(dashboard, EXHIBITORS);
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_list);
        // Two exhibitors are listed. The second row's trade checkbox is hidden because that booth
        // has not been scanned yet.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Initech", text(row(list, 0), R.id.text_exhibitor_name));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.checkbox_trade_x).getVisibility());
        click(row(list, 1).findViewById(R.id.layout_exhibitor));
        assertTrue(shown(dashboard) instanceof ExhibitorDetailsFragment);
        assertEquals("Booth 14: lab equipment.", text(dashboard, R.id.text_booths_description));

        // An app is made available for exactly this view intent before the button is tapped, so
        // the started intent can be read back.
        appFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://umbrella.example")));
        click(dashboard, R.id.textview_go_to_website_button);
        assertEquals("https://umbrella.example", shadowOf(dashboard).getNextStartedActivity().getDataString());

        click(dashboard, R.id.textview_write_review_button);
        WriteReviewActivity review = next(dashboard);
        ((RatingBar) review.findViewById(R.id.rating_bar_review)).setRating(4);
        type(review, R.id.edit_text_review, "Good demo");
        shadowOf(review).clickMenuItem(R.id.item_write_review);
        wait(4);
        answer(dashboard, review);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout_exhibitor_review).getVisibility());
        assertEquals("Good demo", text(dashboard, R.id.textview_review));

        shadowOf(dashboard).clickMenuItem(R.id.item_scan_qr);
        ScanQrWithToolbarActivity scan = next(dashboard);
        // The code for the opened exhibitor's booth. After the wait the scan screen has finished
        // with RESULT_OK.
        showToCamera(scan, "p4");
        wait(3);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        answer(dashboard, scan);
        dashboard.onBackPressed();
        wait(1);
        list = dashboard.findViewById(R.id.recycler_view_list);
        // Only the scanned exhibitor's row (1) now shows the checkbox; row 0 stays hidden.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.checkbox_trade_x).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.checkbox_trade_x).getVisibility());
    }

    @Test
    public void scanningAnotherBoothIsRefused() throws Exception {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        openDrawerEntry(dashboard, EXHIBITORS);
        // Opens the second exhibitor, the same one whose booth is "p4", so a "p3" code does not
        // match it.
        click(row((RecyclerView) dashboard.findViewById(R.id.recycler_view_list), 1).findViewById(R.id.layout_exhibitor));
        shadowOf(dashboard).clickMenuItem(R.id.item_scan_qr);
        ScanQrWithToolbarActivity scan = next(dashboard);
        showToCamera(scan, "p3");
        // The refusal dialog is already showing before the wait. After the wait, nothing is stored
        // and the result is RESULT_CANCELED.
        assertEquals("You scanned the wrong booth", text(ShadowDialog.getLatestDialog().findViewById(R.id.text_message)));
        wait(3);
        assertNull(stored("event-participant-exhibitors/summit27/uAlice01"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertTrue(scan.isFinishing());
    }

    private static String text(View view) {
        // Throws ClassCastException unless the view is a TextView.
        return ((android.widget.TextView) view).getText().toString();
    }

    /** The preview surface appears, and the camera sees a QR code holding text. */
    private static void showToCamera(ScanQrWithToolbarActivity scan, String text) throws Exception {
        showQr(openPreview(scan), text);
        // Twenty idle passes let work that the scanner posts from one pass to the next finish.
        // With fewer passes, the result might not have arrived yet.
        for (int i = 0; i < 20; i++) {
            idle();
        }
    }
}
