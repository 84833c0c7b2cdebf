// Stand-in for Yandex MapKit's Map: keeps the camera, gesture switches, layers and camera listeners; moves and a finger's drags happen at once.
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    static final float MIN_ZOOM = 0f;
    static final float MAX_ZOOM = 21f;

    private final MapWindow window;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final List<MapObjectCollection> layers = new ArrayList<>();
    private final SublayerManager sublayerManager = new SublayerManager();
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), MIN_ZOOM, 0, 0);
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;

    Map(MapWindow window) {
        this.window = window;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void move(CameraPosition position) {
        move(position, null, null);
    }

    /** Sets the camera now; listeners and the callback hear of it on the main looper, as after a real move. */
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        cameraPosition = position;
        handler.post(() -> {
            for (CameraListener listener : new ArrayList<>(cameraListeners)) {
                listener.onCameraPositionChanged(this, position, CameraUpdateReason.APPLICATION, true);
            }
            if (callback != null) {
                callback.onMoveFinished(true);
            }
        });
    }

    /** A finger's drag puts the camera's target there, while scroll gestures are on; listeners hear of it on the main looper. */
    boolean drag(Point target) {
        if (!scrollGesturesEnabled) return false;
        cameraPosition = new CameraPosition(target, cameraPosition.getZoom(), cameraPosition.getAzimuth(), cameraPosition.getTilt());
        tell(cameraPosition, false);
        return true;
    }

    /** The finger lifted: the drag's camera is final. */
    void gestureEnded() {
        tell(cameraPosition, true);
    }

    private void tell(CameraPosition position, boolean finished) {
        handler.post(() -> {
            for (CameraListener listener : new ArrayList<>(cameraListeners)) {
                listener.onCameraPositionChanged(this, position, CameraUpdateReason.GESTURES, finished);
            }
        });
    }

    /** The camera that shows the whole box in the view. */
    public CameraPosition cameraPosition(BoundingBox box) {
        Point southWest = box.getSouthWest();
        Point northEast = box.getNorthEast();
        Point center = new Point((southWest.getLatitude() + northEast.getLatitude()) / 2,
                (southWest.getLongitude() + northEast.getLongitude()) / 2);
        return new CameraPosition(center, window.fitZoom(southWest, northEast), 0, 0);
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        cameraListeners.remove(listener);
    }

    public SublayerManager getSublayerManager() {
        return sublayerManager;
    }

    /** A tap on the view: the top layer's object under it takes it. */
    boolean tap(com.yandex.mapkit.ScreenPoint at) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.get(i).tap(window, at)) return true;
        }
        return false;
    }

    public MapObjectCollection addMapObjectLayer(String layerId) {
        MapObjectCollection layer = new MapObjectCollection();
        layers.add(layer);
        return layer;
    }
}
