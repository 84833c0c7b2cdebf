package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.util.DisplayUtils;

import ml.DragListener;

/**
 * Drags the search panel down by a finger: the panel follows it below its top margin and the dim
 * background fades with it; let go past a quarter of the screen (times the drag factor) the drag
 * is finished, else the panel springs back.
 */
public class AnimationController {
    private DragListener dragListener;
    private float dragFactor = 1f;
    private float startY;
    private boolean dragging;
    private int action;
    private int margin;
    private View panel;
    private View background;

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    public void setDragFactor(float factor) {
        dragFactor = factor;
    }

    /**
     * The list under the finger scrolled: the touch is a scroll, not a drag.
     */
    public void onScroll() {
        startY = Float.NaN;
    }

    /**
     * How far the panel is pulled down by this touch, in pixels.
     */
    public float computeDrag(int margin, MotionEvent event, View panel, View background) {
        this.margin = margin;
        this.panel = panel;
        this.background = background;
        action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startY = event.getRawY();
        }
        return Float.isNaN(startY) ? 0f : Math.max(0f, (event.getRawY() - startY) * dragFactor);
    }

    public void applyDrag(float distance) {
        if (panel == null) {
            return;
        }
        if (action == MotionEvent.ACTION_MOVE && distance > 0) {
            if (!dragging) {
                dragging = true;
                dragListener.onDragStarted();
            }
            setTop(margin + (int) distance);
            background.setAlpha(Math.max(0f, 1f - distance / DisplayUtils.getScreenHeight()));
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            setTop(margin);
            background.setAlpha(1f);
            if (distance > DisplayUtils.getScreenHeight() / 4f) {
                dragListener.onDragFinished();
            } else {
                dragListener.onDragCancelled();
            }
        }
    }

    private void setTop(int top) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
        params.topMargin = top;
        panel.setLayoutParams(params);
    }
}
