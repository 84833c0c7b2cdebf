// Stand-in for Yandex MapKit's MapWindow: turns points to pixels and back with Web Mercator around the camera (256 px tiles, no tilt or azimuth).
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

public class MapWindow {
    private static final double TILE_SIZE = 256;

    private final View view;
    private final Map map = new Map(this);

    public MapWindow(View view) {
        this.view = view;
    }

    public Map getMap() {
        return map;
    }

    /** A tap on the view, handed to the map. */
    public boolean tap(ScreenPoint at) {
        return map.tap(at);
    }

    /** A finger's move by (dx, dy) px: the point under it stays under it, so the camera goes the other way. */
    public boolean drag(float dx, float dy) {
        return map.drag(screenToWorld(new ScreenPoint(view.getWidth() / 2f - dx, view.getHeight() / 2f - dy)));
    }

    /** The finger lifted after a drag. */
    public void dragEnded() {
        map.gestureEnded();
    }

    public ScreenPoint worldToScreen(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = scale(camera.getZoom());
        double x = view.getWidth() / 2.0 + (x(point.getLongitude()) - x(camera.getTarget().getLongitude())) * scale;
        double y = view.getHeight() / 2.0 + (y(point.getLatitude()) - y(camera.getTarget().getLatitude())) * scale;
        return new ScreenPoint((float) x, (float) y);
    }

    public Point screenToWorld(ScreenPoint point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = scale(camera.getZoom());
        double x = x(camera.getTarget().getLongitude()) + (point.getX() - view.getWidth() / 2.0) / scale;
        double y = y(camera.getTarget().getLatitude()) + (point.getY() - view.getHeight() / 2.0) / scale;
        return new Point(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    /** The largest zoom at which both corners fit in the view; the current zoom while the view has no size. */
    float fitZoom(Point southWest, Point northEast) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return map.getCameraPosition().getZoom();
        }
        double width = (x(northEast.getLongitude()) - x(southWest.getLongitude())) * TILE_SIZE;
        double height = (y(southWest.getLatitude()) - y(northEast.getLatitude())) * TILE_SIZE;
        double zoom = Math.log(Math.min(view.getWidth() / width, view.getHeight() / height)) / Math.log(2);
        return (float) Math.max(Map.MIN_ZOOM, Math.min(Map.MAX_ZOOM, zoom));
    }

    private static double scale(float zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
