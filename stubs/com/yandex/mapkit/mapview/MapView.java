// Stand-in for Yandex MapKit's MapView: a plain FrameLayout holding the map state; it draws no tiles, and hands a tap to the placemark under it.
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

    /** A tap (down and up) goes to the map object under it. */
    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
            mapWindow.tap(new ScreenPoint(event.getX(), event.getY()));
        }
        return true;
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
