package com.dorvanor.conference.SPIGlobal.info;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.review.WriteReviewActivity;
import com.dorvanor.conference.SPIGlobal.fragments.exhibitors.ExhibitorDetailsFragment;
import com.dorvanor.conference.SPIGlobal.qr.barcode.ScanQrWithToolbarActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExhibitorsTest extends InfoAreaTest {

	/** The drawer's title for the exhibitors feature. */
	private static final String EXHIBITORS = "Infinity Awards Winners";

	/** The phone has a back camera and the app may use it. */
	@Before
	public void giveTheCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	@Test
	public void exhibitorDetailsWebsiteReviewAndBoothScan() throws Exception {
		DashboardActivity dashboard = openDashboard();
		openDrawerEntry(dashboard, EXHIBITORS);
		RecyclerView list = dashboard.findViewById(R.id.recycler_view_list);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Initech", text(row(list, 0), R.id.text_exhibitor_name));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.checkbox_trade_x).getVisibility());
		click(row(list, 1).findViewById(R.id.layout_exhibitor));
		assertTrue(shown(dashboard) instanceof ExhibitorDetailsFragment);
		assertEquals("Booth 14: lab equipment.", text(dashboard, R.id.text_booths_description));

		browserHandles("https://umbrella.example");
		click(dashboard, R.id.textview_go_to_website_button);
		assertEquals("https://umbrella.example", shadowOf(dashboard).getNextStartedActivity().getDataString());

		click(dashboard, R.id.textview_write_review_button);
		WriteReviewActivity review = next(dashboard);
		((RatingBar) review.findViewById(R.id.rating_bar_review)).setRating(4);
		type(review, R.id.edit_text_review, "Good demo");
		shadowOf(review).clickMenuItem(R.id.item_write_review);
		wait(4);
		returnResult(dashboard, review);
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout_exhibitor_review).getVisibility());
		assertEquals("Good demo", text(dashboard, R.id.textview_review));

		shadowOf(dashboard).clickMenuItem(R.id.item_scan_qr);
		ScanQrWithToolbarActivity scan = next(dashboard);
		showToCamera(scan, "p4");
		wait(3);
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		returnResult(dashboard, scan);
		dashboard.onBackPressed();
		wait(1);
		list = dashboard.findViewById(R.id.recycler_view_list);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.checkbox_trade_x).getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.checkbox_trade_x).getVisibility());
	}

	@Test
	public void scanningAnotherBoothIsRefused() throws Exception {
		DashboardActivity dashboard = openDashboard();
		openDrawerEntry(dashboard, EXHIBITORS);
		click(row((RecyclerView) dashboard.findViewById(R.id.recycler_view_list), 1).findViewById(R.id.layout_exhibitor));
		shadowOf(dashboard).clickMenuItem(R.id.item_scan_qr);
		ScanQrWithToolbarActivity scan = next(dashboard);
		showToCamera(scan, "p3");
		assertEquals("You scanned the wrong booth", text(ShadowDialog.getLatestDialog().findViewById(R.id.text_message)));
		wait(3);
		assertNull(read("event-participant-exhibitors/summit27/uAlice01"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
		assertTrue(scan.isFinishing());
	}

	private static String text(View view) {
		return ((android.widget.TextView) view).getText().toString();
	}

	/** Hands the finished screen's result back to the Dashboard, as the system does. */
	private static void returnResult(DashboardActivity dashboard, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivityForResult().intent,
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** The preview surface appears, and the camera sees a QR code holding text. */
	private static void showToCamera(ScanQrWithToolbarActivity scan, String text) throws Exception {
		SurfaceView surface = (SurfaceView) ((ViewGroup) scan.findViewById(R.id.preview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = (Camera) field(field(scan, "mCameraSource"), "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				nv21[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
		for (int i = 0; i < 20; i++) {
			idle();
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
