package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;

/**
 * State shared by the animators that follow a finger dragging a panel up or down. lastTouchY of
 * -1 means no gesture is in progress.
 */
public abstract class BaseDragAnimator {
    protected int peekHeight;
    protected int targetOffset;
    protected int lastTouchY = -1;
    protected boolean dragStarted;
    protected MoveDirection moveDirection = MoveDirection.NONE;
    protected FinishAction finishAction = FinishAction.UNKNOWN;

    /**
     * Compares the finger with the last recorded touch: higher on screen is MOVE_UP, lower is
     * MOVE_DOWN. No movement, or no gesture in progress, keeps the previous direction.
     */
    protected void updateMoveDirection(MotionEvent event) {
        if (lastTouchY == -1) {
            return;
        }
        int y = (int) event.getRawY();
        if (y < lastTouchY) {
            moveDirection = MoveDirection.MOVE_UP;
        } else if (y > lastTouchY) {
            moveDirection = MoveDirection.MOVE_DOWN;
        }
    }

    /**
     * Maps a drag factor to an alpha in [0, 1]; values past either end, including infinity, are
     * clamped.
     */
    protected float interpolateAlpha(float factor) {
        return Math.min(Math.max(factor, 0f), 1f);
    }

    public enum MoveDirection {
        MOVE_UP,
        MOVE_DOWN,
        NONE
    }

    public enum FinishAction {
        MOVE_UP,
        MOVE_DOWN,
        UNKNOWN
    }

    /**
     * Where the main menu panel rests.
     */
    public enum Position {
        TOP_POSITION,
        MAIN_POSITION,
        BOTTOM_POSITION,
        PRE_POSITION,
        NONE
    }

    /**
     * The main menu screens the panel animates between.
     */
    public enum State {
        COLLAPSE,
        MAIN_SCREEN,
        EXPANDED,
        PRE_SCREEN
    }
}
