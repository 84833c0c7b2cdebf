package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * One animation of one view property from a start value to an end value, run by a ValueAnimator.
 * The end callback also runs when the animation is cancelled. A NaN start value means the
 * property's value when the task starts.
 */
public class AnimatorTask {
    private final ValueAnimator animator;
    private final View view;
    private final AnimationUtils.AnimatedProperty property;
    private final float from;
    private final float to;
    private AnimationCallback onEndCallback;

    public AnimatorTask(View view, AnimationUtils.AnimatedProperty property, float from, float to,
                        long duration) {
        this.view = view;
        this.property = property;
        this.from = from;
        this.to = to;
        animator = ValueAnimator.ofFloat(Float.isNaN(from) ? to : from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(animation ->
                property.apply(view, (float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEndCallback != null) {
                    onEndCallback.onComplete();
                }
            }
        });
    }

    public void setOnEndCallback(AnimationCallback callback) {
        this.onEndCallback = callback;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void start() {
        if (Float.isNaN(from)) {
            animator.setFloatValues(property.current(view), to);
        }
        animator.start();
    }

    public interface AnimationCallback {
        void onComplete();
    }

    /**
     * An action run when an animation ends.
     */
    public interface Action {
        void run();
    }
}
