package images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Photos for feedback: read from files, sent as Base64 JPEG, squeezed under a size limit.
 */
public class ImageUtils {
    private static final int QUALITY = 90;

    public static String bitmapToString(Bitmap bitmap) {
        return Base64.encodeToString(jpeg(bitmap, QUALITY), Base64.NO_WRAP);
    }

    public static Bitmap stringToBitmap(String encoded) {
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Null when the file is missing or not an image.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * The paths whose files are still there; none for null.
     */
    public static ArrayList<String> filterPaths(ArrayList<String> paths) {
        ArrayList<String> existing = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                if (path != null && new File(path).isFile()) {
                    existing.add(path);
                }
            }
        }
        return existing;
    }

    /**
     * The bitmap as a JPEG of at most maxBytes, lowering the quality step by step; the lowest
     * quality when even that is larger.
     */
    public static Bitmap compressToSize(Bitmap bitmap, int maxBytes) {
        int quality = QUALITY;
        byte[] bytes = jpeg(bitmap, quality);
        while (bytes.length > maxBytes && quality > 10) {
            quality -= 10;
            bytes = jpeg(bitmap, quality);
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
