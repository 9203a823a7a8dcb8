package com.dorvanor.conference.SPIGlobal.qr.barcode;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracks one barcode seen by the detector and reports it to the callback when it first appears.
 */
public class BarcodeTracker extends Tracker<Barcode> {

    private final BarcodeGraphicTrackerCallback mCallback;

    /**
     * Implemented by the scanning screens. Called on the detector's worker thread.
     */
    public interface BarcodeGraphicTrackerCallback {
        void onDetectedQrCode(Barcode barcode);
    }

    BarcodeTracker(BarcodeGraphicTrackerCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        if (mCallback != null) {
            mCallback.onDetectedQrCode(item);
        }
    }
}
