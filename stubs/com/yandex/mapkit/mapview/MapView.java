// Stand-in for Yandex MapKit's MapView: a plain FrameLayout holding the map state; it draws no tiles, a finger's drag moves the camera, and a tap goes to the placemark under it.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.map.GestureFocusPointMode;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

public class MapView extends FrameLayout {
    private final MapWindow mapWindow = new MapWindow(this);
    private ScreenPoint gestureFocusPoint;
    private GestureFocusPointMode gestureFocusPointMode;
    private float lastX;
    private float lastY;
    private boolean dragged;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Map getMap() {
        return mapWindow.getMap();
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public void setGestureFocusPoint(ScreenPoint point) {
        gestureFocusPoint = point;
    }

    public void setGestureFocusPointMode(GestureFocusPointMode mode) {
        gestureFocusPointMode = mode;
    }

    /** A finger's move drags the map with it; lifted, the drag's camera is final; a tap (down and up with no drag) goes to the map object under it. */
    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        switch (event.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                dragged = false;
                break;
            case android.view.MotionEvent.ACTION_MOVE:
                dragged |= mapWindow.drag(event.getX() - lastX, event.getY() - lastY);
                break;
            case android.view.MotionEvent.ACTION_UP:
                if (dragged) {
                    mapWindow.dragEnded();
                } else {
                    mapWindow.tap(new ScreenPoint(event.getX(), event.getY()));
                }
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
