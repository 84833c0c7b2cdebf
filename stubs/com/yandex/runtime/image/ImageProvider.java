// Stand-in for Yandex MapKit runtime's ImageProvider: keeps the bitmap it is given.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public class ImageProvider {
    private final Bitmap image;

    private ImageProvider(Bitmap image) {
        this.image = image;
    }

    public static ImageProvider fromBitmap(Bitmap image) {
        return new ImageProvider(image);
    }

    public static ImageProvider fromBitmap(Bitmap image, boolean cacheable, String id) {
        return new ImageProvider(image);
    }
}
