package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import dragevents.DragListener;
import dragparams.DragParams;

/**
 * Drags the bundle info panel (the middle container) open or closed by its height. The first move
 * of a gesture reports onBundleInfoPrepare; on release the panel reports shown when it was last
 * moving up, hidden when moving down.
 */
public class BundleDragAnimator extends BaseDragAnimator {
    private View dragView;

    public void attach(View view) {
        dragView = view;
    }

    public View dragView() {
        return dragView;
    }

    /**
     * The height the panel does not shrink below while dragged.
     */
    public int maxHeight() {
        return peekHeight;
    }

    /**
     * The panel takes its content's height again.
     */
    public void show(ViewGroup panel) {
        AnimationUtils.setHeight(panel, ViewGroup.LayoutParams.WRAP_CONTENT);
        panel.setAlpha(1);
    }

    /**
     * The panel is closed: the next drag grows it from nothing.
     */
    public void reset(ViewGroup panel) {
        AnimationUtils.setHeight(panel, 0);
    }

    public void drag(DragParams params, DragListener listener) {
        MotionEvent event = params.event;
        if (event == null || params.middleContainer == null) {
            return;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = (int) event.getRawY();
                dragStarted = false;
                moveDirection = MoveDirection.NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastTouchY == -1) {
                    lastTouchY = (int) event.getRawY();
                }
                if (!dragStarted) {
                    dragStarted = true;
                    listener.onBundleInfoPrepare();
                }
                updateMoveDirection(event);
                int height = params.middleContainer.getHeight() + lastTouchY - (int) event.getRawY();
                AnimationUtils.setHeight(params.middleContainer, Math.max(height, peekHeight));
                lastTouchY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragStarted) {
                    if (moveDirection == MoveDirection.MOVE_DOWN) {
                        listener.onBundleInfoHidden();
                    } else {
                        listener.onBundleInfoShown();
                    }
                }
                lastTouchY = -1;
                dragStarted = false;
                moveDirection = MoveDirection.NONE;
                break;
        }
    }
}
