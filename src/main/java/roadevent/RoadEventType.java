/*
 * Road event category built from a RoadEventTypeResponse, keeping both the server's icon number
 * and the drawable it maps to. loadIcon decodes that drawable from the application resources,
 * shrinks each side to two thirds, and keeps the result in a static cache keyed by icon number, so
 * later calls get the same Bitmap back.
 */
package roadevent;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class RoadEventType {
    private long id;
    private String name;
    private int duration;
    private int iconResource;
    private int iconType;
    /**
     * Shared across all instances. An entry is added only after both decoding and resizing
     * succeed, so a failed load is tried again on the next call.
     */
    private static final Map<Integer, Bitmap> iconCache = new HashMap<>();

    public RoadEventType(RoadEventTypeResponse roadEventTypeResponse) {
        if(roadEventTypeResponse != null) {
            id = roadEventTypeResponse.getId();
            name = roadEventTypeResponse.getName();
            duration = roadEventTypeResponse.getDuration();
            // The drawable is resolved once, here. A null response leaves both the icon number and
            // the resource at 0.
            iconResource = iconResourceFor(roadEventTypeResponse.getIcon());
            iconType = roadEventTypeResponse.getIcon();
        }
    }

    public static Bitmap loadIcon(int iconType) {
        Bitmap icon = iconCache.get(iconType);
        if(icon != null)
            return icon;

        Resources resources = TaxophoneApplication.instance().getResources();
        Bitmap result = BitmapFactory.decodeResource(resources, iconResourceFor(iconType));
        if(result != null) {
            // resize gets the scaled height first and the scaled width second.
            result = BitmapUtils.resize(result, scaleDimension(result.getHeight()), scaleDimension(result.getWidth()));
            if(result != null)
                iconCache.put(iconType, result);
        }
        return result;
    }

    private static int scaleDimension(int dimension) {
        // Divides by 1.5 and truncates toward zero: 100 becomes 66, and 48 becomes 32.
        return (int) (dimension / 1.5);
    }

    private static int iconResourceFor(int iconId) {
        // Icon numbers 0 to 3 each have their own drawable, and any other value, including a
        // negative one, falls back to the type-0 drawable. For example, icon 7 gives
        // ic_road_event_type_0, but it is still cached under key 7.
        switch (iconId) {
            case 0:
                return R.drawable.ic_road_event_type_0;
            case 1:
                return R.drawable.ic_road_event_type_1;
            case 2:
                return R.drawable.ic_road_event_type_2;
            case 3:
                return R.drawable.ic_road_event_type_3;
        }
        return R.drawable.ic_road_event_type_0;
    }

    public int getIconType() {
        return iconType;
    }

    public int getIconResource() {
        return iconResource;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
