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
}
