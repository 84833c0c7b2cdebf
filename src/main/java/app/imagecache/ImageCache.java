/*
 * A lazily created singleton that holds a mutable list of image paths, with thin wrappers over
 * ImageUtils and ImageLimits for bitmap conversion, loading, size checks and compression. The list
 * starts null and is created by the first getImagePaths call. The clear, remove and filter methods
 * act on whatever list is current. setImagePaths replaces that list with the caller's own list by
 * assignment.
 */
package app.imagecache;

import android.graphics.Bitmap;

import java.util.ArrayList;

import images.ImageLimits;
import images.ImagePathLoader;
import images.ImageUtils;

import io.reactivex.Single;

public class ImageCache {

    private static ImageCache instance;

    private ArrayList<String> imagePaths;

    private ImageCache() {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public void clearImagePaths() {
        ArrayList<String> arrayList = this.imagePaths;
        if (arrayList != null) {
            arrayList.clear();
        }
    }

    public void reset() {
        clearImagePaths();
    }

    public String bitmapToString(Bitmap bitmap) {
        return ImageUtils.bitmapToString(bitmap);
    }

    public Bitmap stringToBitmap(String str) {
        return ImageUtils.stringToBitmap(str);
    }

    public Bitmap loadBitmap(String str) {
        return ImageUtils.loadBitmap(str);
    }

    public double getFileSizeInMb(String str) {
        // Divides the size by 1024 twice, so 5242880 gives 5.0.
        return ImageUtils.getFileSize(str) / 1024.0d / 1024.0d;
    }

    public int getMaxImageSizeInMb() {
        return ImageLimits.getMaxSizeInMb();
    }

    public ArrayList<String> getImagePaths() {
        if (this.imagePaths == null) {
            this.imagePaths = new ArrayList<>();
        }
        return this.imagePaths;
    }

    public ArrayList<String> filterImagePaths() {
        // Passes the current list, which is null until getImagePaths or setImagePaths has run.
        return ImageUtils.filterPaths(imagePaths);
    }

    public Single<ArrayList<String>> loadImagePaths() {
        // The loader runs only when the returned Single is subscribed, not when this method is
        // called.
        return Single.fromCallable(ImagePathLoader::load);
    }

    public void removeImagePath(int i) {
        ArrayList<String> arrayList = this.imagePaths;
        // Does nothing when the list is null or empty; otherwise removal is by index, and an index
        // outside the list throws IndexOutOfBoundsException.
        if (arrayList != null && !arrayList.isEmpty()) {
            this.imagePaths.remove(i);
        }
    }

    public Bitmap loadCompressedBitmap(String str) {
        Bitmap bitmap = loadBitmap(str);
        // the limit is configured in megabytes
        int maxSizeBytes = getMaxImageSizeInMb() * 1024 * 1024;
        // A limit of 2 MB gives 2097152 bytes; when no bitmap loads, null is returned and no
        // compression is done.
        if (bitmap != null) {
            return ImageUtils.compressToSize(bitmap, maxSizeBytes);
        }
        return null;
    }

    public void setImagePaths(ArrayList<String> arrayList) {
        this.imagePaths = arrayList;
    }
}
