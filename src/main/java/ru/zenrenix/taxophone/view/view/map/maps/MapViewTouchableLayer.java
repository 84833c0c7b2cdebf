package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A transparent layer over a map: it takes the touches and hands them to its listener, which
 * passes them on to the map underneath.
 */
public class MapViewTouchableLayer extends FrameLayout {
    private MapTouchListener listener;
    private boolean mapUserInteractionEnabled;

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mapUserInteractionEnabled || listener == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            listener.onMapTouchStart(event);
        }
        listener.onMapTouch(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            listener.onMapTouchEnd(event);
        }
        return true;
    }

    public interface MapTouchListener {
        void onMapTouchStart(MotionEvent event);

        void onMapTouchEnd(MotionEvent event);

        void onMapTouch(MotionEvent event);
    }
}
