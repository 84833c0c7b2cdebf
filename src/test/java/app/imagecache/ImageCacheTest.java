/*
 * Checks the image cache singleton. A photo written to the app's cache directory is loaded, turned
 * into a string and back. A list of paths is filtered against the files still on disk. The
 * singleton is reset after each test, so paths added in one test do not leak into the next.
 */
package app.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private final ImageCache cache = ImageCache.getInstance();

    @After
    public void forget() {
        cache.reset();
    }

    /**
     * Writes a 64 by 48 red JPEG at quality 100 under the given name in the cache directory and
     * returns its path.
     */
    private static String photo(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void aPhotoGoesToTheServerAsTextAndComesBack() throws Exception {
        Bitmap loaded = cache.loadCompressedBitmap(photo("a.jpg"));
        // Only the size is compared, because JPEG is lossy and pixel values may shift.
        Bitmap back = cache.stringToBitmap(cache.bitmapToString(loaded));
        assertEquals(64, back.getWidth());
        assertEquals(48, back.getHeight());
    }

    @Test
    public void pathsOfRemovedPhotosAreDropped() throws Exception {
        String kept = photo("b.jpg");
        String removed = photo("c.jpg");
        cache.getImagePaths().addAll(List.of(kept, removed));
        assertTrue(new File(removed).delete());

        // The filter returns a new list and leaves the stored paths as they were. Removing index 0
        // afterwards drops kept, which leaves only the deleted file's path.
        assertEquals(List.of(kept), cache.filterImagePaths());
        cache.removeImagePath(0);
        assertEquals(new ArrayList<>(List.of(removed)), cache.getImagePaths());
    }
}
