/*
 * Owns the life of one camera for QR scanning: Builder fixes the wanted facing, rate, size and
 * modes, start opens and configures the camera and launches the frame thread, stop undoes both,
 * and release also frees the detector. The camera's preview callback and the worker thread share
 * only the FrameProcessingRunnable's frame slot, guarded by its lock. start and stop are
 * synchronized on the source, so they never interleave, and a stopped source can be started again
 * with the same settings.
 */
package com.dorvanor.conference.SPIGlobal.qr.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera preview on a surface and hands each preview frame (NV21) to a detector on a
 * worker thread. Only the newest frame waits; frames that arrive while one is being detected
 * replace it.
 */
public class CameraSource {

    private static final String TAG = CameraSource.class.getSimpleName();

    private final Context mContext;
    private final Detector<?> mDetector;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Used only to pick the nearest supported range; the camera may end up running at another
     * rate.
     */
    private float mRequestedFps = 30.0f;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    /**
     * Null by default, which leaves the camera's mode untouched.
     */
    private String mFocusMode;
    private String mFlashMode;

    private Camera mCamera;
    /**
     * Set from what the camera reports after setParameters, not from the request, because the
     * camera may use another size; the frame thread sizes each Frame from these.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    private Thread mProcessingThread;
    /**
     * One runnable serves every start; each start gives it a new Thread.
     */
    private final FrameProcessingRunnable mFrameProcessor = new FrameProcessingRunnable();

    /**
     * Each setter writes into the single CameraSource made by the constructor, and build returns
     * that same object, so calling build twice gives the same instance.
     */
    public static class Builder {
        private final CameraSource mCameraSource;

        public Builder(Context context, Detector<?> detector) {
            mCameraSource = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        /**
         * A null or unsupported mode leaves the camera's focus mode as it is.
         */
        public Builder setFocusMode(String focusMode) {
            mCameraSource.mFocusMode = focusMode;
            return this;
        }

        /**
         * A null or unsupported mode leaves the camera's flash mode as it is.
         */
        public Builder setFlashMode(String flashMode) {
            mCameraSource.mFlashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    /**
     * Opens the camera, shows its preview on the holder's surface and starts handing frames to the
     * detector. Does nothing if already started.
     */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        // A second start while running keeps the open camera and its surface; the new holder is
        // ignored.
        if (mCamera != null) {
            return this;
        }
        // -1 means no camera faces that way; it becomes an IOException like an open failure, so
        // callers handle one exception type.
        int cameraId = findCameraId(mFacing);
        if (cameraId < 0) {
            throw new IOException("No camera with facing " + mFacing);
        }
        Camera camera;
        try {
            // Camera.open throws a RuntimeException when the camera is in use or cannot be
            // reached.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = closestPreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
            if (fpsRange != null) {
                parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            }
            // NV21 matches the format the frame thread declares for each Frame it builds.
            parameters.setPreviewFormat(ImageFormat.NV21);
            if (mFocusMode != null && isSupported(parameters.getSupportedFocusModes(), mFocusMode)) {
                parameters.setFocusMode(mFocusMode);
            }
            if (mFlashMode != null && isSupported(parameters.getSupportedFlashModes(), mFlashMode)) {
                parameters.setFlashMode(mFlashMode);
            }
            camera.setParameters(parameters);
            // Read back rather than taken from size, since size may be null and the camera then
            // keeps its own default.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            mPreviewWidth = previewSize.width;
            mPreviewHeight = previewSize.height;

            camera.setDisplayOrientation(displayOrientation(cameraId));
            // Runs for each preview frame and only drops the bytes into the slot, so the camera's
            // callback is never held up by detection.
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    mFrameProcessor.setNextFrame(data);
                }
            });
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            camera.setPreviewCallback(null);
            camera.release();
            throw e instanceof IOException ? (IOException) e : new IOException("Could not start camera preview", e);
        }
        mCamera = camera;

        // Marks the runnable active before the thread starts, so its first wait does not exit at
        // once.
        mFrameProcessor.setActive(true);
        mProcessingThread = new Thread(mFrameProcessor, TAG);
        mProcessingThread.start();
        return this;
    }

    /**
     * Stops the preview and the frame thread and frees the camera for other apps. The source can be
     * started again.
     */
    public synchronized void stop() {
        // Clearing the flag wakes the waiting thread and makes it return; join then ensures no
        // detection runs once stop returns, which release relies on before freeing the detector.
        mFrameProcessor.setActive(false);
        if (mProcessingThread != null) {
            try {
                mProcessingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mProcessingThread = null;
        }
        if (mCamera != null) {
            // Preview and callback are stopped before release so no frame reaches the slot after
            // the camera is gone.
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            try {
                mCamera.setPreviewDisplay(null);
            } catch (IOException e) {
                Log.w(TAG, "Could not clear the preview display", e);
            }
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Stops the source and releases the detector with its processing pipeline.
     */
    public void release() {
        // Stop comes first so the frame thread has ended before the detector it calls is released.
        stop();
        mDetector.release();
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The first match wins, so with two cameras facing the same way the lower id is used.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isSupported(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    /**
     * The supported size nearest to the requested one, comparing long sides and short sides, so a
     * portrait request matches the camera's landscape sizes.
     */
    private Camera.Size closestPreviewSize(List<Camera.Size> sizes) {
        // A null list keeps the camera's current preview size.
        if (sizes == null) {
            return null;
        }
        int requestedLong = Math.max(mRequestedPreviewWidth, mRequestedPreviewHeight);
        int requestedShort = Math.min(mRequestedPreviewWidth, mRequestedPreviewHeight);
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Example: a 1024x768 request scores 256 + 48 = 304 against 1280x720 and 224 + 168 =
            // 392 against 800x600, so 1280x720 wins; on equal scores the earlier size stays
            // because the test is strictly less.
            int diff = Math.abs(Math.max(size.width, size.height) - requestedLong)
                    + Math.abs(Math.min(size.width, size.height) - requestedShort);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * The supported range (in frames per 1000 seconds) nearest to the requested rate.
     */
    private int[] closestFpsRange(List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        // Example: 30 fps becomes 30000; the range [15000, 30000] scores 15000 + 0 = 15000, while
        // [30000, 30000] scores 0 and is picked.
        int requested = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Degrees to turn the preview so it is upright for the current display rotation.
     */
    private int displayOrientation(int cameraId) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // The display rotation constants run from 0 to 3, so this gives 0, 90, 180 or 270.
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Example: a front sensor at 270 with the display at 0 gives (360 - 270) % 360 = 90; the
        // front case inverts the sum because the front preview is mirrored.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        // Example: a back sensor at 90 with the display turned to 90 gives (90 - 90 + 360) % 360 =
        // 0.
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    /**
     * Waits for preview frames and runs the detector on the newest one.
     */
    private class FrameProcessingRunnable implements Runnable {
        /**
         * Guards mActive and mPendingFrameData, which the camera's callback thread and the worker
         * thread both touch.
         */
        private final Object mLock = new Object();
        private boolean mActive;
        /**
         * Holds at most one frame; a newer frame overwrites an unread one, so a slow detector
         * skips frames instead of queueing them.
         */
        private byte[] mPendingFrameData;

        void setActive(boolean active) {
            synchronized (mLock) {
                mActive = active;
                // Dropping the pending frame on each change means a restart never detects a frame
                // left from the previous run.
                mPendingFrameData = null;
                mLock.notifyAll();
            }
        }

        void setNextFrame(byte[] data) {
            synchronized (mLock) {
                mPendingFrameData = data;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                int width;
                int height;
                synchronized (mLock) {
                    // Re-checked after each wake-up, so a wake with neither a frame nor a stop
                    // just waits again.
                    while (mActive && mPendingFrameData == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread the same way as becoming inactive.
                            return;
                        }
                    }
                    if (!mActive) {
                        return;
                    }
                    data = mPendingFrameData;
                    mPendingFrameData = null;
                    // The dimensions are copied under the lock together with the frame they belong
                    // to.
                    width = mPreviewWidth;
                    height = mPreviewHeight;
                }
                try {
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                            .build();
                    // Runs outside the lock so new frames can land in the slot while detection is
                    // busy.
                    mDetector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Detector failed on a frame", e);
                }
            }
        }
    }
}
