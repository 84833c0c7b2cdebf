// Stand-in for Yandex MapKit's MapObject: valid until removed from its collection.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

public class MapObject {
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();
    private boolean valid = true;

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }

    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }

    /** A tap at the screen point: the listeners of the placemark under it hear of it, as in MapKit. */
    boolean tap(MapWindow window, com.yandex.mapkit.ScreenPoint at) {
        for (MapObjectTapListener listener : new ArrayList<>(tapListeners)) {
            if (listener.onMapObjectTap(this, window.screenToWorld(at))) return true;
        }
        return false;
    }
}
