// Stand-in for Play services vision's BarcodeDetector (the library is not served): finds and decodes the QR codes in a frame with zxing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {
    private final QRCodeMultiReader reader = new QRCodeMultiReader();
    private final Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.TRY_HARDER, (Object) Boolean.TRUE);
    /** A value keeps its id, so the MultiProcessor tracks it across frames and drops it after it leaves the view. */
    private final Map<String, Integer> ids = new HashMap<>();
    private int nextId;

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        Result[] results;
        try {
            results = reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(luminance(frame))), hints);
        } catch (ReaderException e) {
            return found;
        }
        for (Result result : results) {
            String value = result.getText();
            Integer id = ids.get(value);
            if (id == null) {
                id = nextId++;
                ids.put(value, id);
            }
            // zxing gives the QR finder-pattern centres and maybe an alignment point here, not the
            // four clockwise corners Play services reports, so cornerPoints may hold three points.
            ResultPoint[] points = result.getResultPoints();
            Point[] corners = new Point[points == null ? 0 : points.length];
            for (int i = 0; i < corners.length; i++) {
                corners[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
            }
            found.put(id, new Barcode(Barcode.QR_CODE, value, value, corners));
        }
        return found;
    }

    private static LuminanceSource luminance(Frame frame) {
        int w = frame.getMetadata().getWidth();
        int h = frame.getMetadata().getHeight();
        ByteBuffer data = frame.getGrayscaleImageData().duplicate();
        data.rewind();
        byte[] y = new byte[w * h];
        data.get(y);
        return new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false);
    }

    public static class Builder {
        /**
         * The context is ignored here; the Play services builder uses it to reach the native
         * detector.
         */
        public Builder(Context context) {
        }

        /** Only QR codes are decoded here, whatever the formats asked for. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
