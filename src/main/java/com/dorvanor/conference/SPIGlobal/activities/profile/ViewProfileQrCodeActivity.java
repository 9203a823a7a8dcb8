/*
 * Renders a user's key as a QR code in the event's primary colour and shows it in an image view.
 * The user arrives as a parcelable extra. Generation runs in GenerateQrCodeAsyncTask, which starts
 * from onStart when both storage permissions are already granted, or from
 * onRequestPermissionsResult once a grant arrives. The task encodes and paints the bitmap off the
 * main thread. onPostExecute then turns the bitmap into a Uri through UiUtil and loads it into the
 * view. All three start points share one task field.
 */
package com.dorvanor.conference.SPIGlobal.activities.profile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.themed.ThemedActivity;

import java.util.HashMap;
import java.util.Map;

public class ViewProfileQrCodeActivity extends ThemedActivity {

    /**
     * Extra key under which the caller puts the User parcelable; when the intent has no extras,
     * the user field stays null.
     */
    public static final String USER_OBJECT = "user_object";

    private Context mContext;
    private User user;

    private ImageView mUserQrCodeImage;

    /**
     * Shared by all three start points. A task still in the PENDING state is reused, while one
     * that is RUNNING or FINISHED is replaced by a new instance.
     */
    private GenerateQrCodeAsyncTask asyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.activity_view_profile_qr_code);

        if (getIntent().getExtras() != null) {
            user = getIntent().getExtras().getParcelable(USER_OBJECT);
        }

        mUserQrCodeImage = (ImageView) findViewById(R.id.image_user_qr_code);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 2 also rechecks WRITE_EXTERNAL_STORAGE through PermissionUtil, while code 3 trusts
        // grantResults[0] alone.
        switch (requestCode) {
            case PermissionUtil.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Read access was just granted, but the task is also gated on write access, so
                    // that is checked again here. If write is not yet granted, nothing starts and
                    // no message is shown.
                    final PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (writeExternalStoragePermissionUtil.isPermissionGranted()) {
                        // An AsyncTask can only be executed once
                        if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.PENDING) {
                            asyncTask.execute(user.getUserKey());
                        } else {
                            asyncTask = new GenerateQrCodeAsyncTask();
                            asyncTask.execute(user.getUserKey());
                        }
                    }

                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }
            case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults array, as after a cancelled dialog, falls to the else
                // branch and shows the denial toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.PENDING) {
                        asyncTask.execute(user.getUserKey());
                    } else {
                        asyncTask = new GenerateQrCodeAsyncTask();
                        asyncTask.execute(user.getUserKey());
                    }

                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final PermissionUtil readExternalStoragePermissionUtil = new PermissionUtil(mContext,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        final PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Checked on every start, so the code is generated again each time the screen returns. If
        // either permission is missing, nothing starts here, and only onRequestPermissionsResult
        // can then start the task.
        if (readExternalStoragePermissionUtil.isPermissionGranted()
                && writeExternalStoragePermissionUtil.isPermissionGranted()) {

            if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.PENDING) {
                asyncTask.execute(user.getUserKey());
            } else {
                asyncTask = new GenerateQrCodeAsyncTask();
                asyncTask.execute(user.getUserKey());
            }
        }
    }


    private class GenerateQrCodeAsyncTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            String text = strings[0]; // Whatever you need to encode in the QR code

            Map<EncodeHintType, ErrorCorrectionLevel> hints =
                    new HashMap<EncodeHintType, ErrorCorrectionLevel>();
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // H = 30% damage

            Bitmap bitmap;
            QRCodeWriter qrCodeWriter = new QRCodeWriter();

            try {
                // The requested square size in pixels comes from a dimen resource, and the dark
                // modules take the event theme's primary colour.
                int qrDimensions = getResources().getDimensionPixelSize(R.dimen.dimen_qr_code);
                int qrCodeColor = mThemeUtil.getPrefsEventPrimaryColor();
                int qrCodeBackgroundColor = ContextCompat.getColor(mContext, android.R.color.white);
                BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, qrDimensions, qrDimensions, hints);
                // Read back from the matrix rather than reusing qrDimensions, because ZXing
                // returns a larger matrix when the requested size is below what the code and its
                // quiet zone need.
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                // RGB_565 has no alpha channel and uses two bytes per pixel, which is enough for
                // an opaque two-colour image.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                // Paints one setPixel per matrix cell; a 300 by 300 matrix takes 90,000 calls,
                // which is why this stays on the background thread.
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bitmap.setPixel(x, y, bitMatrix.get(x, y) ? qrCodeColor : qrCodeBackgroundColor);
                    }
                }
            } catch (WriterException e) {
                e.printStackTrace();
                // A null bitmap tells onPostExecute to show the error toast instead of loading an
                // image.
                bitmap = null;
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Skips all UI work if the activity is already finishing when the task completes.
            if (!isFinishing()) {
                if (bitmap != null) {
                    Uri qrCodeBitmapUri = UiUtil.getImageUri(mContext, bitmap);

                    if (qrCodeBitmapUri != null) {
                        UiUtil.loadImageUri(mContext, qrCodeBitmapUri, R.drawable.img_digicon_logo_large, mUserQrCodeImage);
                        // The bitmap is recycled only after a Uri was obtained. If getImageUri
                        // returns null, nothing is shown and the bitmap is left as it is.
                        bitmap.recycle();
                    }
                } else {
                    try {
                        UiUtil.showToastMessage(mContext, "Error generating QR code");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
