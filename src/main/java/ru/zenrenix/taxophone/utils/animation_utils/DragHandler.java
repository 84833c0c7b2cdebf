package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

import listeners.DragListener;

/**
 * Drags a panel open and closed by its handle: the panel's height follows the finger between its
 * smallest and largest size, the dim background behind it fades with it, and on release the panel
 * settles at the nearer end.
 */
public class DragHandler {

    public enum Position {
        TOP_POSITION,
        BOTTOM_POSITION
    }

    /**
     * One touch on the handle with what the drag needs to know about the panel at that moment.
     */
    public static class TouchData {
        final MotionEvent event;
        final int draggableTop;
        final int minSize;
        final int maxSize;
        final View detailView;
        final View draggableView;
        final View background;
        final Position position;

        public TouchData(MotionEvent event, int draggableTop, int minSize, int maxSize, View detailView,
                         View draggableView, View background, Position position) {
            this.event = event;
            this.draggableTop = draggableTop;
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.detailView = detailView;
            this.draggableView = draggableView;
            this.background = background;
            this.position = position;
        }
    }

    private DragListener listener;
    private float startY;
    private int startHeight;

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    /** A null touch is ignored. */
    public void handleTouch(TouchData data) {
        if (data == null || data.event == null || data.detailView == null) {
            return;
        }
        int range = Math.max(1, data.maxSize - data.minSize);
        switch (data.event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = data.event.getRawY();
                startHeight = data.position == Position.TOP_POSITION ? data.maxSize : data.minSize;
                if (listener != null) {
                    listener.onDragStarted();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int height = Math.max(data.minSize, Math.min(data.maxSize, startHeight + (int) (data.event.getRawY() - startY)));
                AnimationUtils.setHeight(data.detailView, height);
                if (data.background != null) {
                    data.background.setAlpha((height - data.minSize) / (float) range);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean expand = data.detailView.getHeight() - data.minSize > range / 2;
                AnimationUtils.setHeight(data.detailView, expand ? data.maxSize : data.minSize);
                if (data.background != null) {
                    data.background.setAlpha(expand ? 1f : 0f);
                }
                if (listener != null) {
                    if (expand) {
                        listener.onExpanded();
                    } else {
                        listener.onCollapsed();
                    }
                }
                break;
            default:
                break;
        }
    }
}
