/*
 * Queries the shared media store for the DATA column of external images, sorted by date added
 * descending, and copies each row's path into a list; the cursor closes when the block exits.
 */
package images;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The device's photos to pick from, newest first, as file paths.
 */
public class ImagePathLoader {

    public static ArrayList<String> load() {
        ArrayList<String> paths = new ArrayList<>();
        String[] columns = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = TaxophoneApplication.instance().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // The resolver's query may return null, which yields an empty list rather than a
            // crash.
            while (cursor != null && cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }
}
