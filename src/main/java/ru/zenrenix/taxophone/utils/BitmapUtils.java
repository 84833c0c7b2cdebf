package ru.zenrenix.taxophone.utils;

import android.graphics.Bitmap;

/**
 * Bitmap and drawable helpers.
 */
public class BitmapUtils {

    /**
     * A smoothly scaled copy of the bitmap at the given size; null for a null bitmap.
     */
    public static Bitmap resize(Bitmap bitmap, int newHeight, int newWidth) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
