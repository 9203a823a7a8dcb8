/*
 * The camera is opened in onResume and released in onPause. The SurfaceHolder callbacks track
 * separately whether a surface exists. startPreview runs only when both a camera and a surface are
 * present, so whichever of the two arrives last starts the preview. takePhoto fixes the overlay
 * and rotation at tap time, and its picture callback rotates the image, draws the overlay and
 * hands the result back. The static helpers take the activity or its views as parameters so
 * GalleryActivity can reuse them.
 */
package com.dorvanor.conference.SPIGlobal.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.newsfeed.WritePostActivity;
import com.dorvanor.conference.SPIGlobal.camera.filteradapters.FilterForegroundRecyclerAdapter;
import com.dorvanor.conference.SPIGlobal.camera.filteradapters.FilterPagerAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Takes a photo with the device camera under a swipeable overlay. The upright JPEG, with the
 * overlay drawn in, is left in WritePostActivity.temporaryByte and the screen returns RESULT_OK.
 * The gallery button opens GalleryActivity; a photo chosen there is handed back the same way.
 */
public class NewCameraActivity extends AppCompatActivity implements SurfaceHolder.Callback,
        FilterForegroundRecyclerAdapter.OnSwipe {

    private static final String TAG = NewCameraActivity.class.getSimpleName();
    /**
     * Marks GalleryActivity's answer in onActivityResult.
     */
    private static final int REQUEST_CODE_GALLERY = 300;

    /**
     * Null whenever no camera is held; openCamera, takePhoto and the surface callbacks all test
     * it.
     */
    private Camera mCamera;
    /**
     * Holds the facing direction and sensor angle of the chosen camera. It is set before
     * Camera.open, so the rotation methods can use it as soon as a camera exists.
     */
    private Camera.CameraInfo mCameraInfo;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startPreview needs it true.
     */
    private boolean hasSurface = false;
    /**
     * Blocks a second takePicture while one is in progress. It is also reset on release, since no
     * callback may arrive after the camera is gone.
     */
    private boolean isTakingPhoto = false;

    private View layoutPhotoFrame;
    private ViewPager viewPagerFilters;
    private FilterPagerAdapter filterPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_camera);

        layoutPhotoFrame = findViewById(R.id.layout_photo_frame);
        SurfaceView surfaceView = findViewById(R.id.surface_view_camera);
        mSurfaceHolder = surfaceView.getHolder();
        mSurfaceHolder.addCallback(this);

        viewPagerFilters = findViewById(R.id.view_pager_filters);
        filterPagerAdapter = setUpFilters(this, viewPagerFilters);

        findViewById(R.id.button_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });

        findViewById(R.id.button_open_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(NewCameraActivity.this, GalleryActivity.class), REQUEST_CODE_GALLERY);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery left its photo in WritePostActivity.temporaryByte. Any other answer, such as
        // its way back to the camera, keeps this screen open.
        if (requestCode == REQUEST_CODE_GALLERY && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void swiped(int position) {
        if (position >= 0) {
            viewPagerFilters.setCurrentItem(position);
        }
    }

    /**
     * Opens the first back-facing camera, or the first camera when none faces back.
     */
    private void openCamera() {
        // Returning early makes a repeated onResume harmless while a camera is still held.
        if (mCamera != null) {
            return;
        }
        if (Camera.getNumberOfCameras() == 0) {
            ToastUtil.makeToast(this, "No camera found on this device");
            return;
        }

        // Stays 0, the first camera, when the loop finds no back-facing one.
        int cameraId = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        // The chosen camera's info is read again into its own object, because the loop's object
        // may hold a later camera's data when none faced back.
        mCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, mCameraInfo);

        try {
            // Camera.open throws a RuntimeException when the camera cannot be connected, for
            // example when it is in use. In that case mCamera stays null.
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera could not be opened", e);
            ToastUtil.makeToast(this, "Sorry, the camera could not be opened");
            return;
        }
        // The preview turns by the same angle as the photo, except for a front camera, whose
        // mirroring reverses it (see getPreviewRotation).
        mCamera.setDisplayOrientation(getPreviewRotation());

        // The preview size is given in the sensor's orientation.
        Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
        if (previewSize != null) {
            // A 1920x1080 sensor preview turned by 90 degrees fits the frame as 1080x1920
            // portrait. At 0 or 180 degrees it stays 1920x1080.
            if (getPreviewRotation() % 180 == 0) {
                fitFrameToPhoto(layoutPhotoFrame, previewSize.width, previewSize.height);
            } else {
                fitFrameToPhoto(layoutPhotoFrame, previewSize.height, previewSize.width);
            }
        }
        // This does nothing if the surface is not ready yet; surfaceCreated starts the preview
        // later.
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || !hasSurface) {
            return;
        }
        try {
            // The holder must be attached before startPreview, or no frames reach the SurfaceView.
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Camera preview could not be started", e);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The preview is stopped before release, and the field is nulled so openCamera opens a
            // fresh camera on the next resume.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        isTakingPhoto = false;
    }

    private void takePhoto() {
        if (mCamera == null || isTakingPhoto) {
            return;
        }
        isTakingPhoto = true;
        // The overlay and rotation are read at tap time, so swiping or turning the device during
        // capture does not change the result.
        final int overlayDrawableId = filterPagerAdapter.getFilterDrawableId(viewPagerFilters.getCurrentItem());
        final int pictureRotation = getPictureRotation();

        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Cleared at once, so the user can retry after a failure.
                isTakingPhoto = false;
                // decodeByteArray returns null for bytes it cannot decode, and that is treated the
                // same as missing data.
                Bitmap photo = (data == null) ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (photo == null) {
                    ToastUtil.makeToast(NewCameraActivity.this, "Sorry, the photo could not be taken. Please try again");
                    // The preview stops once a picture is taken.
                    startPreview();
                    return;
                }

                // The JPEG comes in the sensor's orientation; turning it by the camera's angle to
                // the screen makes it upright.
                Matrix matrix = new Matrix();
                // A back camera with sensor angle 90 and the display at rotation 0 gives 90. With
                // the display at 90 it gives 0.
                matrix.postRotate(pictureRotation);
                // The last argument, true, filters the pixels while rotating. createBitmap returns
                // a new bitmap sized to the turned image.
                Bitmap uprightPhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);

                // The caller reads this static field after receiving RESULT_OK.
                WritePostActivity.temporaryByte = toJpegWithOverlay(NewCameraActivity.this, uprightPhoto, overlayDrawableId);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * For example, ROTATION_270 (3) gives 270 degrees.
     */
    private int getDisplayDegrees() {
        // Surface.ROTATION_0..ROTATION_270 are 0..3.
        return getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    private int getPictureRotation() {
        // A front camera at 270 with the display at 90 gives (270 + 90) % 360 = 0.
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (mCameraInfo.orientation + getDisplayDegrees()) % 360;
        }
        // Adding 360 keeps the value non-negative. A sensor angle of 90 with the display at 270
        // gives 90 - 270 + 360 = 180.
        return (mCameraInfo.orientation - getDisplayDegrees() + 360) % 360;
    }

    private int getPreviewRotation() {
        // A front camera's preview is mirrored, which turns it the other way.
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front picture rotation of 270 gives a preview rotation of (360 - 270) % 360 = 90.
            return (360 - getPictureRotation()) % 360;
        }
        return getPictureRotation();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the camera opened before the surface existed, this is where the preview starts.
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is restarted for the new surface size; startPreview binds the holder again.
        if (mCamera != null) {
            mCamera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so startPreview does nothing until a new surface exists.
        hasSurface = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Draws the overlay over the whole photo and returns the result as JPEG bytes.
     */
    static byte[] toJpegWithOverlay(Context context, Bitmap photo, @DrawableRes int overlayDrawableId) {
        // The copy is mutable ARGB_8888 because a Canvas needs a mutable bitmap; the caller's
        // bitmap is left untouched.
        Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
        Drawable overlay = ContextCompat.getDrawable(context, overlayDrawableId);
        // When no drawable is returned, the photo is encoded without an overlay.
        if (overlay != null) {
            // The overlay is stretched to the photo's full size whatever its own proportions,
            // matching the page fitted over the frame.
            overlay.setBounds(0, 0, result.getWidth(), result.getHeight());
            overlay.draw(new Canvas(result));
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // JPEG at quality 90 out of 100.
        result.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * The overlay pages and, below them, the row of filter buttons that swipes them.
     */
    static <T extends AppCompatActivity & FilterForegroundRecyclerAdapter.OnSwipe> FilterPagerAdapter setUpFilters(T activity, ViewPager viewPagerFilters) {
        // Pages live in the activity's support fragment manager, so each activity gets its own
        // adapter.
        FilterPagerAdapter filterPagerAdapter = new FilterPagerAdapter(activity, activity.getSupportFragmentManager());
        viewPagerFilters.setAdapter(filterPagerAdapter);
        RecyclerView recyclerViewFilters = activity.findViewById(R.id.recycler_view_filters);
        recyclerViewFilters.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // The activity is passed in both roles the generic bound requires: as a context and as the
        // OnSwipe listener whose swiped turns the pager.
        recyclerViewFilters.setAdapter(new FilterForegroundRecyclerAdapter(activity, activity));
        return filterPagerAdapter;
    }

    /**
     * Gives the frame the photo's proportions at the largest size its parent holds, so the overlay
     * page covers the photo exactly as it will be drawn on it.
     */
    static void fitFrameToPhoto(final View frame, final int photoWidth, final int photoHeight) {
        // Posting waits until layout has run so the parent's size is known. With a zero size on
        // either side nothing changes.
        frame.post(new Runnable() {
            @Override
            public void run() {
                View parent = (View) frame.getParent();
                if (parent.getWidth() == 0 || parent.getHeight() == 0 || photoWidth == 0 || photoHeight == 0) {
                    return;
                }
                // The smaller ratio keeps the whole photo inside the parent. A parent of 1080x1500
                // and a photo of 1080x1920 give scale 0.78125, so the frame becomes 844x1500.
                float scale = Math.min((float) parent.getWidth() / photoWidth, (float) parent.getHeight() / photoHeight);
                ViewGroup.LayoutParams params = frame.getLayoutParams();
                params.width = Math.round(photoWidth * scale);
                params.height = Math.round(photoHeight * scale);
                frame.setLayoutParams(params);
            }
        });
    }
}
