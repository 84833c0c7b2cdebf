package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A layer over a map that reports the touches on it before the map gets them.
 */
public class MapViewTouchableLayer extends FrameLayout {

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface MapTouchListener {
        void onDoubleTap(MotionEvent event);

        void onLongPress(MotionEvent event);

        void onTouch(MotionEvent event);
    }

    private MapTouchListener listener;
    private boolean mapUserInteractionEnabled;
    private final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            listener.onDoubleTap(event);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (isLongClickable()) {
                listener.onLongPress(event);
            }
        }
    });

    public void setListener(MapTouchListener listener) {
        this.listener = listener;
    }

    /**
     * While disabled, touches fall through the layer to the views below it.
     */
    public void setMapUserInteractionEnabled(boolean enabled) {
        mapUserInteractionEnabled = enabled;
    }

    public void setLongPressable(boolean longPressable) {
        setLongClickable(longPressable);
    }

    /**
     * Every touch goes to the listener, which hands it on to the map; double taps and (when
     * long-pressable) long presses are reported as well.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mapUserInteractionEnabled || listener == null) {
            return super.onTouchEvent(event);
        }
        gestures.onTouchEvent(event);
        listener.onTouch(event);
        return true;
    }
}
