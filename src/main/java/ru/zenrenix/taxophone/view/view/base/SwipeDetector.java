package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells a gesture's direction once the finger has moved past the touch slop from where it went
 * down; the longer of the vertical and horizontal moves decides. Reported once per gesture, so a
 * vertical drag stays vertical however it bends later. Screen coordinates are used, since the
 * touched view may move or resize during the drag.
 */
public abstract class SwipeDetector {
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean detected;

    public SwipeDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onSwipeDetected(SwipeDirection direction);

    public void onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            detected = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !detected) {
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            if (Math.max(Math.abs(dx), Math.abs(dy)) > touchSlop) {
                detected = true;
                if (Math.abs(dy) >= Math.abs(dx)) {
                    onSwipeDetected(dy < 0 ? SwipeDirection.UP : SwipeDirection.DOWN);
                } else {
                    onSwipeDetected(dx < 0 ? SwipeDirection.LEFT : SwipeDirection.RIGHT);
                }
            }
        }
    }

    /**
     * NOT_DETECTED is what callers reset to between gestures. A sideways swipe is detected but is
     * neither UP nor DOWN, which lets a vertical panel pass it on to a pager.
     */
    public enum SwipeDirection {
        UP,
        DOWN,
        LEFT,
        RIGHT,
        NOT_DETECTED
    }
}
