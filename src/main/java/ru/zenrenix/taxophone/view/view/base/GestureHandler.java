package ru.zenrenix.taxophone.view.view.base;

import android.view.MotionEvent;

/**
 * Follows a pinch: every move with two or more fingers down reports the distance between the
 * first two, and a lifted finger, the last finger up or a cancel ends the gesture.
 */
public class GestureHandler {
    private final Listener listener;

    public GestureHandler(Listener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = (float) Math.hypot(event.getX(0) - event.getX(1),
                            event.getY(0) - event.getY(1));
                    listener.onScale(new Event(span, event.getEventTime()));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onGestureEnd();
                break;
            default:
                break;
        }
        return true;
    }

    public interface Listener {
        void onScale(Event gestureEvent);

        void onGestureEnd();
    }

    /**
     * The span is in pixels; the timestamp is the event's uptime in milliseconds.
     */
    public static final class Event {
        private final float span;
        private final long timestamp;

        public Event(float span, long timestamp) {
            this.span = span;
            this.timestamp = timestamp;
        }

        public float getSpan() {
            return span;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
