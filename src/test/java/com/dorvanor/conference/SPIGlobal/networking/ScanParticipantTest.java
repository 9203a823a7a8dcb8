package com.dorvanor.conference.SPIGlobal.networking;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.qr.barcode.ScanQrWithToolbarActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanParticipantTest extends NetworkingAppTest {

	/** An NV21 preview frame showing the QR code of {@code text} on white. */
	private static byte[] nv21Frame(String text, int width, int height) throws Exception {
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(width, height), Math.min(width, height));
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				frame[y * width + x] = x < qr.getWidth() && y < qr.getHeight() && qr.get(x, y) ? 0 : (byte) 255;
			}
		}
		return frame;
	}

	@Test
	public void scanAParticipantsQrCodeAddsThemToFavourites() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		DashboardActivity dashboard = bobsNetworkingLists();
		menu(dashboard, R.id.item_scan_qr);
		ScanQrWithToolbarActivity scan = next(dashboard);

		SurfaceView surface = (SurfaceView) ((ViewGroup) scan.findViewById(R.id.preview)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scan.findViewById(R.id.preview), "mCameraSource"), "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(nv21Frame("uErin005", size.width, size.height));
		String favourite = "event-participant-favorites/" + EVENT + "/uBob0002/uErin005";
		for (int i = 0; i < 50 && stored(favourite) == null; i++) {
			idle(); // the detector works on the camera source's own thread
		}

		assertNotNull(stored(favourite));
		assertEquals("You have added this user to your favorites list", text(ShadowDialog.getLatestDialog(), R.id.text_message));
		wait(3);
		assertTrue(scan.isFinishing());
	}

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
		scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		idle();
		AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
		click(denied.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(scan.isFinishing());
	}
}
