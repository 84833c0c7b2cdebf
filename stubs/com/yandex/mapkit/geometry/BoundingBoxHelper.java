// Stand-in for Yandex MapKit's BoundingBoxHelper.
package com.yandex.mapkit.geometry;

public class BoundingBoxHelper {
    /** The smallest box holding every point; the line must have at least one point. */
    public static BoundingBox getBounds(Polyline polyline) {
        double south = 90, west = 180, north = -90, east = -180;
        for (Point point : polyline.getPoints()) {
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
        }
        return new BoundingBox(new Point(south, west), new Point(north, east));
    }
}
