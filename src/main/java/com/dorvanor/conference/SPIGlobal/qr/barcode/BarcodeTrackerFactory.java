package com.dorvanor.conference.SPIGlobal.qr.barcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Creates a BarcodeTracker, bound to the scanning screen's callback, for each new barcode.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final BarcodeTracker.BarcodeGraphicTrackerCallback mCallback;

    public BarcodeTrackerFactory(BarcodeTracker.BarcodeGraphicTrackerCallback callback) {
        mCallback = callback;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeTracker(mCallback);
    }
}
