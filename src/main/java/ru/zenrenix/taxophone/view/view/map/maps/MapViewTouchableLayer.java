package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;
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
}
