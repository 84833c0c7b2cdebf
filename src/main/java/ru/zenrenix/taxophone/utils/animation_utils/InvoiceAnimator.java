package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slides the invoice request panel between the bottom of the screen and its place under the top
 * margin, and lets a finger drag it down: a drag past a third of the way closes it, a shorter one
 * puts it back, and a touch without a drag counts as a tap.
 */
public class InvoiceAnimator extends BaseDragAnimator {
    private static final long DURATION_MS = 250;
    private static final int TOUCH_SLOP_PX = 10;

    private int downY;

    public interface Listener {
        void hideInvoiceAnimated();

        void showInvoiceAnimated();

        void hideInvoiceContent();

        void onInvoiceTapped();
    }

    /**
     * The panel's views and its move: from and to are screen positions of the panel's top, the
     * smaller one being its resting place. The event is the touch that drives a drag.
     */
    public static class Params {
        private final View background;
        private final View container;
        private final View content;
        private final View draggable;
        private final int from;
        private final int to;
        private final MotionEvent event;
        private final AnimatorTask.AnimationCallback callback;

        public Params(View background, View container, View content, View draggable, int from, int to,
                      MotionEvent event, AnimatorTask.AnimationCallback callback) {
            this.background = background;
            this.container = container;
            this.content = content;
            this.draggable = draggable;
            this.from = from;
            this.to = to;
            this.event = event;
            this.callback = callback;
        }

        private int getRestPosition() {
            return Math.min(from, to);
        }

        private int getDistance() {
            return Math.abs(to - from);
        }
    }

    /**
     * Slides the panel in from the bottom while the views fade in.
     */
    public void show(Params params) {
        params.draggable.setTranslationY(params.from - params.getRestPosition());
        slide(params, 0, 1f);
    }

    /**
     * Slides the panel out from where it is while the views fade out.
     */
    public void hide(Params params) {
        slide(params, params.to - params.getRestPosition(), 0f);
    }

    /**
     * Follows one touch event of a drag on the panel. A touch that ends without moving reports a
     * tap; a drag that ends past a third of the way closes the panel, otherwise it goes back.
     */
    public void startDrag(Params params, Listener listener) {
        MotionEvent event = params.event;
        int y = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                lastTouchY = y;
                dragStarted = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastTouchY == -1) {
                    return;
                }
                updateMoveDirection(event);
                lastTouchY = y;
                int offset = Math.max(y - downY, 0);
                dragStarted = dragStarted || offset > TOUCH_SLOP_PX;
                if (dragStarted) {
                    params.draggable.setTranslationY(offset);
                    params.background.setAlpha(interpolateAlpha(1f - (float) offset / Math.max(params.getDistance(), 1)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (lastTouchY == -1) {
                    return;
                }
                lastTouchY = -1;
                if (!dragStarted) {
                    listener.onInvoiceTapped();
                } else if (params.draggable.getTranslationY() > params.getDistance() / 3f) {
                    finishAction = FinishAction.MOVE_DOWN;
                    listener.hideInvoiceContent();
                    listener.hideInvoiceAnimated();
                } else {
                    finishAction = FinishAction.MOVE_UP;
                    params.draggable.animate().translationY(0).setDuration(DURATION_MS).start();
                    listener.showInvoiceAnimated();
                }
                dragStarted = false;
                break;
            default:
                break;
        }
    }

    private void slide(Params params, float targetTranslation, float targetAlpha) {
        float startTranslation = params.draggable.getTranslationY();
        float startAlpha = params.background.getAlpha();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            float alpha = startAlpha + (targetAlpha - startAlpha) * fraction;
            params.draggable.setTranslationY(startTranslation + (targetTranslation - startTranslation) * fraction);
            params.background.setAlpha(alpha);
            params.container.setAlpha(alpha);
            params.content.setAlpha(alpha);
            params.draggable.setAlpha(alpha);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (targetAlpha == 0f) {
                    params.draggable.setTranslationY(0);
                }
                if (params.callback != null) {
                    params.callback.onComplete();
                }
            }
        });
        animator.start();
    }
}
