/*
 * Renders the signed-in user's Firebase UID as a QR code on the profile screen. onStart starts a
 * background AsyncTask when both read and write external storage permissions are held, and
 * onRequestPermissionsResult starts the same task when the permission results come back granted.
 * The task encodes the UID, draws it in the event theme colour on white, then turns the bitmap
 * into a Uri through UiUtil and loads it into the image view. If encoding fails, an error toast is
 * shown instead. The activity captured in onCreateView is shared by the permission checks and the
 * task.
 */
package com.dorvanor.conference.SPIGlobal.fragments.info;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link ThemedFragment} subclass.
 * Use the {@link ViewProfileQrCodeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ViewProfileQrCodeFragment extends ThemedFragment {

    private ImageView mUserQrCodeImage;

    // Activity for context and granting permissions
    private Activity mActivity;

    private static final String TAG = ViewProfileQrCodeFragment.class.getSimpleName();

    public ViewProfileQrCodeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ViewProfileQrCodeFragment.
     */
    public static ViewProfileQrCodeFragment newInstance() {
        ViewProfileQrCodeFragment fragment = new ViewProfileQrCodeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set Toolbar title, reset to default presentation state
        FragmentNavigationHelper.setToolbarTitle(getActivity(),
                getString(R.string.label_my_qr_code),
                false);

        // Captured here for the permission helpers and the background task; onStart relies on
        // onCreateView having set it first.
        mActivity = getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_view_profile_qr_code, container, false);

        // Initializing layout views
        mUserQrCodeImage = (ImageView) view.findViewById(R.id.image_user_qr_code);


        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes other than these two fall through and are ignored.
        switch (requestCode) {
            case PermissionUtil.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A read grant alone is not enough: if write is not held yet, nothing starts
                    // here and generation waits for the write-permission result.
                    PermissionUtil permissionUtil = new PermissionUtil(mActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionUtil.isPermissionGranted()) {
                        // Permission to write storage granted
                        new GenerateQrCodeAsyncTask().execute(FirebaseAuth.getInstance().getCurrentUser().getUid());
                    }

                } else {
                    // Permission is denied, show message
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;
            case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty grant array means the request was cancelled, which is treated the same
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, generate the QR code
                    new GenerateQrCodeAsyncTask().execute(FirebaseAuth.getInstance().getCurrentUser().getUid());
                } else {
                    // Permission denied, show message
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PermissionUtil permissionUtil = new PermissionUtil(mActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writePermissionUtil = new PermissionUtil(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Runs on every start, so the code is regenerated each time the fragment becomes visible
        // again; a signed-in user is required for getCurrentUser.
        if (permissionUtil.isPermissionGranted() && writePermissionUtil.isPermissionGranted()) {
            // Both read and write permissions granted, generate the QR code
            new GenerateQrCodeAsyncTask().execute(FirebaseAuth.getInstance().getCurrentUser().getUid());
        }

    }

    /**
     * Helper AsyncTask used to generate the new attendee QR code
     */
    private class GenerateQrCodeAsyncTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            // The only parameter is the UID passed to execute.
            String text = params[0];

            Bitmap bitmap;

            Map<EncodeHintType, ErrorCorrectionLevel> hints = new HashMap<>();
            // Level H is the strongest QR error correction, recovering about 30% of damaged
            // modules at the cost of a denser code.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            try {
                // Fetch appropriate values
                int qrDimensions = mActivity.getResources().getDimensionPixelSize(R.dimen.dimen_qr_code);
                int qrCodeColor = mThemeUtil.getPrefsEventPrimaryColor();
                int qrCodeBackgroundColor = ContextCompat.getColor(mActivity, android.R.color.white);

                BitMatrix bitMatrix = qrCodeWriter.encode(text,
                        BarcodeFormat.QR_CODE,
                        qrDimensions,
                        qrDimensions,
                        hints);
                // Width and height are read back from the matrix rather than taken from
                // qrDimensions, so the bitmap matches whatever size encode returns.
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                // RGB_565 uses 2 bytes per pixel and has no alpha channel, half the memory of
                // ARGB_8888.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                // Each pixel is set one by one: a 600-pixel code means 360,000 setPixel calls,
                // which is why this runs off the main thread.
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        // Set color values for QR code cell
                        bitmap.setPixel(x, y, bitMatrix.get(x, y) ?
                                qrCodeColor :
                                qrCodeBackgroundColor);
                    }
                }
            } catch (WriterException e) {
                e.printStackTrace();
                // A null bitmap tells onPostExecute that encoding failed.
                bitmap = null;
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // If the fragment was left or hidden while the task ran, the result is dropped without
            // touching the views.
            if (isVisible()) {
                if (bitmap != null) {
                    // When no Uri is obtained, nothing is shown and the bitmap is not recycled
                    // here.
                    Uri qrCodeBitmapUri = UiUtil.getImageUri(getContext(), bitmap);

                    if (qrCodeBitmapUri != null) {
                        // Safe to show the generated QR code
                        UiUtil.loadImageUri(getContext(),
                                qrCodeBitmapUri,
                                R.drawable.img_digicon_logo_large,
                                mUserQrCodeImage);

                        // Recycle the generated bitmap to save memory
                        bitmap.recycle();
                    }

                } else {
                    try {
                        // getContext may be null once the fragment is detached; the catch keeps
                        // the error toast from crashing the app.
                        UiUtil.showToastMessage(getContext(), "Error generating QR code");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
