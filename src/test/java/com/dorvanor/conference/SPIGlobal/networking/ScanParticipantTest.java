/*
 * Robolectric tests of the QR scanner opened from the menu on BOB's networking lists. The first
 * test provides a back camera, shows the code uErin005 to the preview and polls the database until
 * the favourites entry for that pair exists. It then checks the confirmation message and that the
 * scanner closes after a delay. The second test supplies no camera grant: it checks that CAMERA is
 * requested, answers with a denial, and confirms that the positive button of the resulting dialog
 * closes the scanner.
 */
package com.dorvanor.conference.SPIGlobal.networking;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.qr.barcode.ScanQrWithToolbarActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanParticipantTest extends NetworkingAppTest {

    @Test
    public void scanAParticipantsQrCodeAddsThemToFavourites() throws Exception {
        // A back camera must exist before the scanner opens, or the preview has no source to read
        // frames from.
        giveBackCamera();
        DashboardActivity dashboard = bobsNetworkingLists();
        menu(dashboard, R.id.item_scan_qr);
        ScanQrWithToolbarActivity scan = next(dashboard);

        showQr(openPreview(scan), "uErin005");
        // The favourite is keyed by event, then scanner id, then scanned id: here uBob0002 adding
        // uErin005.
        String favourite = "event-participant-favorites/" + EVENT + "/uBob0002/uErin005";
        // At most 50 idle passes; the loop ends as soon as the entry is stored, and the next
        // assertion fails if it never appears.
        for (int i = 0; i < 50 && stored(favourite) == null; i++) {
            idle(); // the detector works on the camera source's own thread
        }

        assertNotNull(stored(favourite));
        assertEquals("You have added this user to your favorites list", text(ShadowDialog.getLatestDialog(), R.id.text_message));
        // The scanner finishes only after a delay, so the test waits before checking that it is
        // closing.
        wait(3);
        assertTrue(scan.isFinishing());
    }

    /**
     * Throws if the dialog has no view with this id, or if that view is not a TextView.
     */
    private static String text(android.app.Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutCameraPermissionTheScannerAsksAndClosesWhenDenied() {
        DashboardActivity dashboard = bobsNetworkingLists();
        menu(dashboard, R.id.item_scan_qr);
        ScanQrWithToolbarActivity scan = next(dashboard);
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The permission callback is called by hand with PERMISSION_DENIED, which stands in for
        // the user refusing the prompt.
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Lets the denial handler post its dialog before the test reads the latest one.
        idle();
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        click(denied.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(scan.isFinishing());
    }
}
