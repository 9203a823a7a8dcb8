package com.dorvanor.conference.SPIGlobal.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Turns photos upright by their EXIF orientation.
 */
public class ExifUtil {

    private static final String TAG = ExifUtil.class.getSimpleName();

    /**
     * Degrees clockwise that turn an image with this EXIF orientation upright.
     */
    public static int getRotation(int orientation) {
        switch (orientation) {
            case 3: return 180;
            case 6: return 90;
            case 8: return 270;
            default: return 0;
        }
    }

    /**
     * The bitmap rotated by the orientation stored in the image at uri; the bitmap itself when
     * there is none or it cannot be read.
     */
    public static Bitmap rotateBitmap(Context context, Uri uri, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int rotation = 0;
        try (InputStream stream = new BufferedInputStream(context.getContentResolver().openInputStream(uri))) {
            ExifIFD0Directory directory = ImageMetadataReader.readMetadata(stream).getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                rotation = getRotation(directory.getInt(ExifIFD0Directory.TAG_ORIENTATION));
            }
        } catch (Exception e) {
            Log.e(TAG, "No orientation read from " + uri, e);
        }
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
