// Stand-in for Yandex MapKit's PlacemarkMapObject: keeps its point, icon and style.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

public class PlacemarkMapObject extends MapObject {
    private Point geometry;
    private ImageProvider icon;
    private IconStyle iconStyle;
    private float opacity = 1f;

    PlacemarkMapObject(Point geometry, ImageProvider icon) {
        this.geometry = geometry;
        this.icon = icon;
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
    }

    public void setIcon(ImageProvider icon) {
        this.icon = icon;
    }

    public void setIconStyle(IconStyle iconStyle) {
        this.iconStyle = iconStyle;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /** Taken when the tap is within 24 px of its point. */
    @Override
    boolean tap(MapWindow window, com.yandex.mapkit.ScreenPoint at) {
        com.yandex.mapkit.ScreenPoint own = window.worldToScreen(geometry);
        return Math.hypot(own.getX() - at.getX(), own.getY() - at.getY()) <= 24 && super.tap(window, at);
    }
}
