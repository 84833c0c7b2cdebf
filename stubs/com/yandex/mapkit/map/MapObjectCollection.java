// Stand-in for Yandex MapKit's MapObjectCollection: a list of the placemarks, lines and circles added.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection extends MapObject {
    private final List<MapObject> children = new ArrayList<>();

    private <T extends MapObject> T add(T child) {
        children.add(child);
        return child;
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image) {
        return add(new PlacemarkMapObject(point, image));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    public CircleMapObject addCircle(Circle circle, int strokeColor, float strokeWidth, int fillColor) {
        return add(new CircleMapObject(circle, strokeColor, strokeWidth, fillColor));
    }

    /** The last added object under the tap takes it. */
    @Override
    boolean tap(MapWindow window, com.yandex.mapkit.ScreenPoint at) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).tap(window, at)) return true;
        }
        return false;
    }

    public void remove(MapObject child) {
        if (children.remove(child)) {
            child.invalidate();
        }
    }

    public void clear() {
        for (MapObject child : children) {
            child.invalidate();
        }
        children.clear();
    }
}
