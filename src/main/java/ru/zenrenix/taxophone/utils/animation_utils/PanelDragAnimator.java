/*
 * Drives a bottom panel that the user resizes by dragging, and also provides one-shot show, hide
 * and collapse animations for the same panel. handleTouch is the entry point for gestures.
 * ACTION_DOWN computes the drag limit, and each ACTION_MOVE changes the panel's layout height and
 * the overlay and scrim alpha by the finger's vertical travel. ACTION_UP picks a finish direction,
 * then either snaps the height with a short animation or reports the result to the DragListener.
 * Touch state (lastTouchY, targetOffset, moveDirection, finishAction, dragStarted, peekHeight)
 * comes from the base class and is shared by these steps, so events must arrive in the order DOWN,
 * MOVE…, UP.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import app.util.DisplayUtils;
import holders.DragHolder;
import listeners.DragListener;
import logging.ErrorReporter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class PanelDragAnimator extends BaseDragAnimator {
    protected final boolean hasCornerRadius = false;
    private final Resources resources;
    /**
     * Only stored and returned through getEdge/setEdge; it starts as NONE and nothing in this
     * class reads it.
     */
    private PanelDragAnimator.DragEdge edge;

    public PanelDragAnimator() {
        this.edge = PanelDragAnimator.DragEdge.NONE;
        // Resources are taken once from the application object and reused for every dimension
        // lookup below.
        this.resources = TaxophoneApplication.getApplication().getResources();
    }

    /**
     * Reports onCollapsed; a null listener is allowed and simply skipped.
     */
    private static void notifyCollapsed(DragListener dragListener) {
        if (dragListener != null) {
            dragListener.onCollapsed();
        }
    }

    /**
     * Runs when the overlay fade-out of animateHideSlide ends. The overlay is removed from layout
     * and its alpha is restored to 1 so a later show starts from full opacity, then the caller's
     * callback runs.
     */
    private static void hideOverlay(DragHolder holder, AnimatorTask.AnimationCallback callback) {
        holder.overlay.setVisibility(View.GONE);
        holder.overlay.setAlpha(1);
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Used when the panel has been dragged down to the target offset; it reports onCollapsed
     * rather than a separate event.
     */
    private void notifyMovedUp(DragListener dragListener) {
        if (dragListener != null) {
            dragListener.onCollapsed();
        }
    }

    /**
     * Fires onDragStarted at most once per gesture. The dragStarted flag is cleared only on
     * ACTION_UP in handleTouch, so every later ACTION_MOVE is a no-op here.
     */
    private void notifyDragStarted(DragListener dragListener) {
        if (!dragStarted) {
            dragStarted = true;
            if (dragListener != null) {
                dragListener.onDragStarted();
            }
        }
    }

    /**
     * Reports onExpanded, both when the panel hits the top limit and when it finishes snapping up.
     */
    private void notifyDragEnded(DragListener dragListener) {
        if (dragListener != null) {
            dragListener.onExpanded();
        }
    }

    /**
     * The height must be computed before lastTouchY is updated, because updateContainerHeight
     * measures travel from the previous touch position; reversing the order would make every delta
     * zero.
     */
    private void updateDrag(DragHolder holder) {
        updateContainerHeight(holder);
        updateOverlayAlpha(holder);
        lastTouchY = (int) holder.event.getRawY();
    }

    /**
     * Overlay and scrim opacity both follow the ratio peekHeight / panel top, clamped to 0..1.
     * Example: peekHeight 200 and top 800 give 0.25, so the overlay gets alpha 0.25. Moving up,
     * the scrim gets (1 - 0.25) * 0.45 = 0.3375; moving down, it gets 0.25 / 0.85 ≈ 0.29. A top of
     * zero with a positive peekHeight gives infinity, which the clamp turns into 1.
     */
    private void updateOverlayAlpha(DragHolder holder) {
        float factor = (float) peekHeight / holder.panel.getTop();
        float clampedFactor = Math.max(factor, 0);
        clampedFactor = Math.min(clampedFactor, 1);
        // This first scrim value is overwritten below for up and down moves. With any other
        // direction it stays, and interpolateAlpha receives the unclamped factor.
        float reversedScrimAlpha = interpolateAlpha(moveDirection == MoveDirection.MOVE_UP
                || moveDirection == MoveDirection.MOVE_DOWN
                ? 1 - clampedFactor : factor);

        holder.overlay.setAlpha(clampedFactor);
        if (holder.overlay.getVisibility() != View.VISIBLE) {
            holder.overlay.setVisibility(View.VISIBLE);
        }

        if (holder.scrim != null) {
            if (holder.scrim.getVisibility() != View.VISIBLE) {
                holder.scrim.setVisibility(View.VISIBLE);
            }

            holder.scrim.setAlpha(reversedScrimAlpha);

            if (holder.scrim != null) {
                float scrimAlpha;
                // Both results are clamped to 0..1. A direction other than up or down returns
                // here, leaving the interpolated scrim alpha in place.
                if (moveDirection == MoveDirection.MOVE_UP)
                    scrimAlpha = Math.min(Math.max((1 - clampedFactor) * 0.45f, 0), 1);
                else if (moveDirection == MoveDirection.MOVE_DOWN)
                    scrimAlpha = Math.min(Math.max(clampedFactor / 0.85f, 0), 1);
                else
                    return;

                holder.scrim.setAlpha(scrimAlpha);
            }
        }
    }

    /**
     * Grows the panel by the finger's upward travel since the last event; deltaY is positive when
     * raw Y decreases. Example: lastTouchY 900 and raw Y 870 give deltaY 30, so a 400 px panel
     * becomes 430 px. A large downward move is clamped at height 0, and the larger of measured and
     * laid-out height is the base.
     */
    private void updateContainerHeight(DragHolder holder) {
        int deltaY = lastTouchY - (int) holder.event.getRawY();
        int measuredHeight = Math.max(holder.panel.getMeasuredHeight(), holder.panel.getHeight());
        int newHeight = Math.max(measuredHeight + deltaY, 0);
        ViewGroup.LayoutParams params = holder.panel.getLayoutParams();
        params.height = newHeight;
        holder.panel.setLayoutParams(params);
        holder.panel.requestLayout();
    }

    /**
     * Returns the larger of the view's measured height and the integer in its tag (see
     * getTagHeight); a null view yields 0.
     */
    private int measureViewHeight(View view) {
        int measured = 0;
        if (view != null) {
            int viewHeight = view.getMeasuredHeight();
            int tagHeight = getTagHeight(view);
            measured = Math.max(viewHeight, tagHeight);
        }
        return measured;
    }

    /**
     * lastTouchY is -1 before an ACTION_DOWN and after each ACTION_UP, so moves outside a gesture
     * are ignored. Once the projected top crosses either limit, the panel is no longer resized;
     * only the listener is told.
     */
    private void handleDragMove(DragHolder holder, DragListener dragListener) {
        if (lastTouchY != -1) {
            if (isDraggedUpPastLimit(holder)) {
                notifyDragEnded(dragListener);
            } else if (isDraggedDownPastLimit(holder)) {
                notifyMovedUp(dragListener);
            } else {
                updateDrag(holder);
            }
        }
    }

    /**
     * Settles the panel after release according to finishAction. Snapping up animates the height
     * to targetOffset - peekHeight (plus the corner radius for a cornered holder) over 100 ms,
     * fades the overlay in, then reports onExpanded. Snapping down animates to the selected-state
     * item height or the info text height, fades the overlay out, then reports onCollapsed. If the
     * height is already at or beyond the target, or a limit was passed, the listener is told at
     * once; with UNKNOWN nothing happens.
     */
    private void finishDrag(DragHolder holder, DragListener dragListener) {
        int requiredHeight;
        int currentHeight;
        int defaultCorner = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

        if (finishAction == FinishAction.MOVE_UP && !isDraggedUpPastLimit(holder)) {
            requiredHeight = targetOffset - peekHeight + (holder.cornered
                    ? defaultCorner : 0);
            currentHeight = holder.panel.getHeight();
            if (currentHeight < requiredHeight) {
                AnimatorTask hideAnimation = new AnimatorTask(holder.panel,
                        AnimationUtils.AnimatedProperty.HEIGHT, currentHeight, requiredHeight, 100);
                hideAnimation.setOnEndCallback(() -> hideNow(dragListener));
                hideAnimation.start();
                holder.overlay.animate().alpha(1).setDuration(100).start();
            } else {
                notifyDragEnded(dragListener);
            }
        } else if (finishAction == FinishAction.MOVE_DOWN && !isDraggedDownPastLimit(holder)) {
            requiredHeight = holder.selected ? holder.content.getItemHeightForState()
                    : holder.content.getInfoTextHeight();
            currentHeight = holder.panel.getHeight();
            if (currentHeight <= requiredHeight) {
                notifyCollapsed(dragListener);
            } else {
                AnimatorTask showAnimation = new AnimatorTask(holder.panel,
                        AnimationUtils.AnimatedProperty.HEIGHT, currentHeight, requiredHeight, 100);
                showAnimation.setOnEndCallback(() -> notifyCollapsed(dragListener));
                showAnimation.start();
                holder.overlay.animate().alpha(0).setDuration(100).start();
            }
        } else if (finishAction == FinishAction.MOVE_UP) {
            notifyDragEnded(dragListener);
        } else if (finishAction == FinishAction.MOVE_DOWN) {
            notifyCollapsed(dragListener);
        }
    }


    /**
     * Chooses where the panel settles from its top edge and the last move direction, measured
     * against targetOffset - peekHeight. Example: targetOffset 1000 and peekHeight 200 give 800.
     * Moving up, a top above 680 falls back down and anything else goes up; moving down, a top
     * below 280 still goes up. With no direction the result is UNKNOWN, which finishDrag ignores.
     */
    protected void resolveFinishEdge(View movingView) {
        int activeHeight = targetOffset - peekHeight;
        int currentTop = movingView.getTop();
        if (moveDirection == MoveDirection.MOVE_UP) {
            if (currentTop > activeHeight * 0.85) {
                finishAction = FinishAction.MOVE_DOWN;
            } else {
                finishAction = FinishAction.MOVE_UP;
            }
        } else if (moveDirection == MoveDirection.MOVE_DOWN) {
            if (currentTop < activeHeight * 0.35) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }
        } else {
            finishAction = FinishAction.UNKNOWN;
        }
    }

    /**
     * Three 200 ms animations run together. The background fades in and grows from 0 to the corner
     * radius, while the panel shrinks by the same radius unless fullHeight is set, in which case
     * it keeps its height. The callback is attached only to the panel animation.
     */
    public void animateReveal(DragHolder holder, AnimatorTask.AnimationCallback callback) {
        int radius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        holder.background.setAlpha(0);
        holder.background.setVisibility(View.VISIBLE);
        AnimatorTask alphaTask =
                AnimationUtils.createAnimatorTask(holder.background,
                        AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 200);
        AnimatorTask backgroundTask =
                AnimationUtils.createAnimatorTask(holder.background,
                        AnimationUtils.AnimatedProperty.HEIGHT, 0, radius, 200);
        int targetHeight = holder.fullHeight
                ? holder.panel.getHeight() : holder.panel.getHeight() - radius;
        AnimatorTask panelTask = AnimationUtils.createAnimatorTask(holder.panel,
                AnimationUtils.AnimatedProperty.HEIGHT, holder.panel.getHeight(), targetHeight, 200);
        if (callback != null) {
            panelTask.setOnEndCallback(callback);
        }
        alphaTask.start();
        backgroundTask.start();
        panelTask.start();
    }

    /**
     * Slides panel and header off by a full screen height through a negative bottom margin while
     * the overlay fades from 1 to 0, all over 200 ms with acceleration. The callback runs at the
     * end of the overlay fade, after the overlay is set to GONE.
     */
    public void animateHideSlide(final DragHolder holder,
                                 final AnimatorTask.AnimationCallback callback) {
        AnimatorTask slideOutPanel =
                AnimationUtils.createAnimatorTask(holder.panel,
                        AnimationUtils.AnimatedProperty.MARGIN_BOTTOM, 0,
                        -DisplayUtils.getScreenHeight(), 200);
        slideOutPanel.setInterpolator(new AccelerateInterpolator());
        AnimatorTask slideOutHeader = AnimationUtils.createAnimatorTask(holder.header,
                AnimationUtils.AnimatedProperty.MARGIN_BOTTOM, 0,
                -DisplayUtils.getScreenHeight(), 200);
        slideOutHeader.setInterpolator(new AccelerateInterpolator());
        // The overlay is forced to full opacity and visibility first, so the fade always starts
        // from 1 whatever a drag left behind.
        if (holder.overlay.getAlpha() != 1) {
            holder.overlay.setAlpha(1);
        }
        if (holder.overlay.getVisibility() != View.VISIBLE) {
            holder.overlay.setVisibility(View.VISIBLE);
        }
        AnimatorTask overlayFadeOut = AnimationUtils.createAnimatorTask(holder.overlay,
                AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 200);
        overlayFadeOut.setOnEndCallback(() -> hideOverlay(holder, callback));
        overlayFadeOut.setInterpolator(new AccelerateInterpolator());
        slideOutPanel.start();
        slideOutHeader.start();
        overlayFadeOut.start();
    }

    /**
     * Reverses animateHideSlide. Panel and header margins go from minus the screen height to 0
     * while the overlay, reset to alpha 0 and made visible, fades to 1; the callback is tied to
     * that fade.
     */
    public void animateShowSlide(final DragHolder holder,
                                 final AnimatorTask.AnimationCallback callback) {
        AnimatorTask slideInPanel = AnimationUtils.createAnimatorTask(holder.panel,
                AnimationUtils.AnimatedProperty.MARGIN_BOTTOM, -DisplayUtils.getScreenHeight(), 0,
                200);
        slideInPanel.setInterpolator(new AccelerateInterpolator());
        AnimatorTask slideInHeader = AnimationUtils.createAnimatorTask(holder.header,
                AnimationUtils.AnimatedProperty.MARGIN_BOTTOM, -DisplayUtils.getScreenHeight(), 0,
                200);
        slideInHeader.setInterpolator(new AccelerateInterpolator());

        if (holder.overlay.getAlpha() != 0) {
            holder.overlay.setAlpha(0);
        }

        if (holder.overlay.getVisibility() != View.VISIBLE) {
            holder.overlay.setVisibility(View.VISIBLE);
        }

        AnimatorTask overlayFadeIn = AnimationUtils.createAnimatorTask(holder.overlay,
                AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 200);
        overlayFadeIn.setInterpolator(new AccelerateInterpolator());
        if (callback != null) {
            overlayFadeIn.setOnEndCallback(callback);
        }
        slideInPanel.start();
        slideInHeader.start();
        overlayFadeIn.start();
    }

    /**
     * Reverses animateReveal's height change. The background fades in while its height shrinks
     * from the corner radius to 0, and the panel grows by the radius, each over 200 ms; the
     * callback follows the panel animation.
     */
    public void animateShow(final DragHolder holder,
                            final AnimatorTask.AnimationCallback callback) {
        int radius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        AnimatorTask backgroundFade = AnimationUtils.createAnimatorTask(holder.background,
                AnimationUtils.AnimatedProperty.ALPHA, 0, 1,
                200);
        AnimatorTask backgroundHeightAnimation = AnimationUtils.createAnimatorTask(holder.background,
                AnimationUtils.AnimatedProperty.HEIGHT, radius, 0,
                200);
        AnimatorTask panelHeightAnimation = AnimationUtils.createAnimatorTask(holder.panel,
                AnimationUtils.AnimatedProperty.HEIGHT,
                holder.panel.getHeight(), holder.panel.getHeight() + radius,
                200);
        if (callback != null) {
            panelHeightAnimation.setOnEndCallback(callback);
        }
        backgroundFade.start();
        backgroundHeightAnimation.start();
        panelHeightAnimation.start();
    }

    /**
     * Sets the panel straight to the info text height without animation and hides the overlay.
     * With an incomplete holder nothing happens and the callback is not called.
     */
    public void animateCollapseToInfo(final DragHolder holder,
                                      final AnimatorTask.AnimationCallback callback) {
        if (isValidHolder(holder)) {
            int targetHeight = holder.content.getInfoTextHeight();
            AnimationUtils.setHeight(holder.panel, targetHeight);
            holder.overlay.setVisibility(View.GONE);
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Like animateCollapseToInfo, but the target is the item height when the holder has info or is
     * selected, and the info text height otherwise. An incomplete holder means no change and no
     * callback.
     */
    public void animateCollapseToItem(final DragHolder holder,
                                      final AnimatorTask.AnimationCallback callback) {
        if (isValidHolder(holder)) {
            int targetHeight;
            if (holder.hasInfo || holder.selected) {
                targetHeight = holder.content.getItemHeight();
            } else {
                targetHeight = holder.content.getInfoTextHeight();
            }
            AnimationUtils.setHeight(holder.panel, targetHeight);
            holder.overlay.setVisibility(View.GONE);
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Touch handling also needs the event, since raw Y is read from it. Neither check covers
     * background or scrim.
     */
    private boolean isValidHolderWithInput(DragHolder holder) {
        return holder != null && holder.event != null && holder.parent != null && holder.panel
                != null && holder.overlay != null && holder.content != null && holder.header
                != null;
    }

    private boolean isValidHolder(DragHolder holder) {
        return holder != null && holder.parent != null && holder.panel != null && holder.overlay
                != null && holder.content != null && holder.header != null;
    }

    // Top offset up to which the panel can be dragged
    private int computeTargetOffset(DragHolder holder) {
        // The "new" mode subtracts info text height, header height and an optional medium margin
        // from the parent height. The header height is the largest of its measured height, its tag
        // value and minHeight. Example: parent 2000, info text 300, header 150 and margin 16 give
        // 1534.
        if (holder.useMode && holder.mode != null && holder.mode.equals("new")) {
            int size = holder.parent.getMeasuredHeight();
            int infoHeight = holder.content.getInfoTextHeight();

            int measuredHeadHeight = measureViewHeight(holder.header);

            int headSize = Math.max(measuredHeadHeight, holder.minHeight);
            int margin = (int) (holder.hasMargin ? resources.getDimension(R.dimen.medium_margin)
                    : 0);
            return size - infoHeight - headSize - margin;
        } else if (holder.useMode) {
            int size = holder.parent.getMeasuredHeight();
            int targetHeight = holder.selected ? holder.content.getItemHeightForState()
                    : holder.content.getItemHeightForSelection();

            int measuredHeadHeight = measureViewHeight(holder.header);

            int headSize = Math.max(measuredHeadHeight, holder.minHeight);

            return size - targetHeight - headSize;
        } else {
            // Without useMode the header's tag is ignored; only its measured height and minHeight
            // count.
            int size = holder.parent.getMeasuredHeight();
            int infoHeight = holder.content.getInfoTextHeight();
            int headSize = Math.max(holder.header.getMeasuredHeight(), holder.minHeight);
            return size - infoHeight - headSize;
        }
    }

    /**
     * An incomplete holder is ignored entirely. Only ACTION_UP resets lastTouchY, dragStarted and
     * moveDirection; ACTION_CANCEL and other actions fall outside the switch and leave that state
     * as it was.
     */
    public void handleTouch(DragHolder holder, DragListener dragListener) {
        if (isValidHolderWithInput(holder)) {
            MotionEvent event = holder.event;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // targetOffset is computed once per gesture from sizes measured at touch-down.
                    // Both limit checks and resolveFinishEdge rely on it.
                    targetOffset = computeTargetOffset(holder);
                    lastTouchY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    notifyDragStarted(dragListener);
                    // The direction must be updated before handleDragMove, because the limit
                    // checks and the alpha formulas branch on it.
                    updateMoveDirection(event);
                    handleDragMove(holder, dragListener);
                    break;
                case MotionEvent.ACTION_UP:
                    // finishAction must be resolved before finishDrag reads it. The resets must
                    // come after, because finishDrag's limit checks still use lastTouchY and
                    // moveDirection.
                    resolveFinishEdge(holder.panel);
                    finishDrag(holder, dragListener);
                    lastTouchY = -1;
                    dragStarted = false;
                    moveDirection = BaseDragAnimator.MoveDirection.NONE;
                    break;
            }
        }
    }

    /**
     * Sets the panel height at once to the parent height minus peekHeight and the header's
     * measured height, and shows the overlay at full alpha. An incomplete holder means no change
     * and no callback.
     */
    public void animateShowInfoText(final DragHolder holder,
                                    final AnimatorTask.AnimationCallback callback) {
        if (isValidHolder(holder)) {
            int showHeight = holder.parent.getMeasuredHeight() - peekHeight
                    - holder.header.getMeasuredHeight();
            AnimationUtils.setHeight(holder.panel, showHeight);
            holder.overlay.setVisibility(View.VISIBLE);
            holder.overlay.setAlpha(1);
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Called when the snap-up animation in finishDrag ends; reports onExpanded.
     */
    private static void hideNow(DragListener dragListener) {
        if (dragListener != null) {
            dragListener.onExpanded();
        }
    }

    public DragEdge getEdge() {
        return edge;
    }

    /**
     * Parses the view's tag as a decimal integer through toString. A null tag gives 0; a
     * non-numeric tag is reported to ErrorReporter and also gives 0.
     */
    public int getTagHeight(View view) {
        Object tag = view.getTag();
        int height = 0;
        try {
            if (tag != null) {
                height = Integer.parseInt(tag.toString());
            }
        } catch (NumberFormatException e) {
            ErrorReporter.getInstance().logException(e);
        }

        return height;
    }

    /**
     * Projects the panel top after the current move as top minus deltaY, where deltaY is negative
     * for a downward move. Example: top 900, lastTouchY 500 and raw Y 560 give deltaY -60 and a
     * projected top of 960, which passes a targetOffset of 950 when moving down.
     */
    public boolean isDraggedDownPastLimit(DragHolder holder) {
        int deltaY = lastTouchY - (int) holder.event.getRawY();
        int targetTop = targetOffset;
        int currentTop = holder.panel.getTop() - deltaY;
        return moveDirection == MoveDirection.MOVE_DOWN && targetTop <= currentTop;
    }

    public void setEdge(PanelDragAnimator.DragEdge edge) {
        this.edge = edge;
    }

    /**
     * Uses the same projection, checked against peekHeight while moving up. Example: top 230 and
     * deltaY 40 give 190, which is past a peekHeight of 200.
     */
    public boolean isDraggedUpPastLimit(DragHolder holder) {
        int deltaY = lastTouchY - (int) holder.event.getRawY();
        int targetBottom = peekHeight;
        int currentBottom = holder.panel.getTop() - deltaY;
        return moveDirection == MoveDirection.MOVE_UP && targetBottom >= currentBottom;
    }

    public enum DragEdge {
        TOP,
        BOTTOM,
        NONE
    }
}
