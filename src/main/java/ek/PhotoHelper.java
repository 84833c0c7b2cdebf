package ek;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import images.ImageUtils;

/**
 * The feedback's photos and comment as they go to the server.
 */
public class PhotoHelper {

    /**
     * The photos of the list whose files are still on the device.
     */
    public List<String> getPendingPhotos(List<String> paths) {
        return ImageUtils.filterPaths(new ArrayList<>(paths));
    }

    public boolean hasPendingPhotos(List<String> paths) {
        return !getPendingPhotos(paths).isEmpty();
    }

    /**
     * The comment trimmed, with the characters HTML gives a meaning to escaped.
     */
    public String prepareComment(String comment, Context context) {
        return TextUtils.htmlEncode(comment.trim());
    }
}
