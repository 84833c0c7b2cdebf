package ru.zenrenix.taxophone.view.view.base;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * One-finger zoom: tap, then put the finger down again within the double-tap time and drag.
 * Once the finger has moved past the slop, each move reports a span of a base length plus the
 * finger's travel, so dragging down grows the span (zoom in) and dragging up shrinks it. A plain
 * double tap (the second tap lifted without a drag) reports onDoubleTap.
 */
public class TouchListener {
    private static final float BASE_SPAN_DP = 100;
    private static final float SLOP_DP = 8;

    private final float baseSpan;
    private final float slop;
    private Callback callback;
    private long lastUpTime = -1;
    private boolean secondTap;
    private boolean scaling;
    private float anchorY;

    public TouchListener() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        baseSpan = BASE_SPAN_DP * density;
        slop = SLOP_DP * density;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                secondTap = lastUpTime != -1
                        && event.getEventTime() - lastUpTime <= ViewConfiguration.getDoubleTapTimeout();
                anchorY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float travel = event.getY() - anchorY;
                if (secondTap && (scaling || Math.abs(travel) > slop)) {
                    scaling = true;
                    if (callback != null) {
                        callback.onScale(new GestureHandler.Event(Math.max(1, baseSpan + travel),
                                event.getEventTime()));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The up that ends a one-finger zoom does not start another double tap.
                boolean wasScaling = scaling;
                boolean doubleTap = secondTap && !scaling;
                cancel();
                lastUpTime = wasScaling || doubleTap ? -1 : event.getEventTime();
                if (doubleTap && callback != null) {
                    callback.onDoubleTap();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            default:
                break;
        }
    }

    /**
     * Drops the gesture in progress, for example when a second finger turns it into a pinch.
     */
    public void cancel() {
        if (scaling && callback != null) {
            callback.onGestureEnd();
        }
        scaling = false;
        secondTap = false;
        lastUpTime = -1;
    }

    public interface Callback extends GestureHandler.Listener {
        void onDoubleTap();
    }
}
