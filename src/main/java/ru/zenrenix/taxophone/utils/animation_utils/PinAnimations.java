/*
 * Static helpers that animate the PIN entry layout and toggle view visibility with short fades.
 * The two PIN sequences chain AnimatorTask end callbacks: a left help container's fade finishes
 * before any width change begins, and the listener fires when the last width animation ends. The
 * margin helpers rewrite a view's bottom margin directly and require ConstraintLayout layout
 * params. The visibility helpers call the callback at once when the view is null or already in the
 * requested state.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.PinView;

public class PinAnimations {
    /**
     * Fades out both help containers over 200 ms, and each error container only when it is visible
     * with non-zero alpha. The end of the left help fade starts the width change of pinWrapper and
     * centerContainer from startWidth to targetWidth. The end of the centerContainer resize calls
     * the listener, so the listener depends on the left help fade completing.
     */
    public static void animateFadeAndResize(View pinWrapper,
                                     View helpContainerLeft,
                                     View helpContainerRight,
                                     View errorContainerLeft,
                                     View errorContainerRight,
                                     View centerContainer,
                                     int startWidth,
                                     int targetWidth,
                                     PinView.AnimationEndListener listener) {
        AnimatorTask hideHelpLeftAnimation = AnimationUtils.createAnimatorTask(helpContainerLeft,
                AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 200);
        AnimatorTask hideHelpRightAnimation = AnimationUtils.createAnimatorTask(helpContainerRight,
                AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 200);
        AnimatorTask hideErrorLeftAnimation = AnimationUtils.createAnimatorTask(errorContainerLeft,
                AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 200);
        AnimatorTask hideErrorRightAnimation = AnimationUtils.createAnimatorTask(errorContainerRight,
                AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 200);

        AnimatorTask pinWrapperChangeSizeAnimation = AnimationUtils.createAnimatorTask(pinWrapper,
                AnimationUtils.AnimatedProperty.WIDTH, startWidth, targetWidth, 200);

        AnimatorTask centerContainerChangeSizeAnimation = AnimationUtils.createAnimatorTask(
                centerContainer, AnimationUtils.AnimatedProperty.WIDTH,
                startWidth, targetWidth, 200);
        centerContainerChangeSizeAnimation.setOnEndCallback(() -> runCallback(listener));

        // Resizing starts once the left help container has faded out
        hideHelpLeftAnimation.setOnEndCallback(() ->
                startAnimations(pinWrapperChangeSizeAnimation, centerContainerChangeSizeAnimation));

        // A hidden or already transparent error container is left untouched.
        if (errorContainerLeft.getVisibility() == View.VISIBLE && errorContainerLeft.getAlpha()
                != 0) {
            hideErrorLeftAnimation.start();
        }

        if (errorContainerRight.getVisibility() == View.VISIBLE && errorContainerRight.getAlpha()
                != 0) {
            hideErrorRightAnimation.start();
        }

        hideHelpRightAnimation.start();
        hideHelpLeftAnimation.start();
    }

    private static void startAnimations(AnimatorTask pinWrapperChangeSizeAnimation, AnimatorTask centerContainerChangeSizeAnimation) {
        pinWrapperChangeSizeAnimation.start();
        centerContainerChangeSizeAnimation.start();
    }

    private static void runCallback(PinView.AnimationEndListener listener) {
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * The center container and left help fade in together over 200 ms. Only after the left help
     * fade ends do pinWrapper and the right help container change width, with startHeight and
     * targetHeight applied as widths.
     */
    public static void animateFadeIn(View pinWrapper,
                              View centerContainer,
                              View helpContainerLeft,
                              View helpContainerRight,
                              int startHeight,
                              int targetHeight,
                              PinView.AnimationEndListener listener) {
        AnimatorTask showCenterContainerAnimator = AnimationUtils.createAnimatorTask(centerContainer,
                AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 200);
        AnimatorTask showHelpContainerLeft = AnimationUtils.createAnimatorTask(helpContainerLeft,
                AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 200);

        showCenterContainerAnimator.start();

        showHelpContainerLeft.setOnEndCallback(() -> animateWidthThenNotify(pinWrapper, startHeight, targetHeight,
                helpContainerRight, listener));
        showHelpContainerLeft.start();
    }

    /**
     * Both widths animate in parallel over 200 ms. The listener is called when the help
     * container's resize ends.
     */
    private static void animateWidthThenNotify(View pinWrapper,
                                               int startHeight,
                                               int targetHeight,
                                               View animateWidthView2,
                                               PinView.AnimationEndListener listener) {
        AnimatorTask pinWrapperChangeSizeAnimation = AnimationUtils.createAnimatorTask(pinWrapper,
                AnimationUtils.AnimatedProperty.WIDTH, startHeight, targetHeight, 200);
        AnimatorTask changeHelpContainerSize = AnimationUtils.createAnimatorTask(animateWidthView2,
                AnimationUtils.AnimatedProperty.WIDTH, startHeight, targetHeight, 200);

        changeHelpContainerSize.setOnEndCallback(() -> invokeCallback(listener));

        pinWrapperChangeSizeAnimation.start();
        changeHelpContainerSize.start();
    }

    private static void invokeCallback(PinView.AnimationEndListener listener) {
        if (listener != null){
            listener.onFinished();
        }
    }

    /**
     * Clears any translationY and restores the bottom margin to the
     * pre_screen_switch_bottom_margin dimension. The layout params are cast to
     * ConstraintLayout.LayoutParams, so a view whose parent is not a ConstraintLayout throws
     * ClassCastException.
     */
    public static void resetBottomMargin(View target) {
        target.setTranslationY(0);
        ViewGroup.MarginLayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) target.getLayoutParams();
        Resources resources = TaxophoneApplication.instance().getResources();
        int defaultMargin = (int) resources.getDimension(R.dimen.pre_screen_switch_bottom_margin);
        layoutParams.bottomMargin = defaultMargin;
        target.setLayoutParams(layoutParams);
        target.requestLayout();
    }

    /**
     * Like resetBottomMargin with an explicit margin in pixels; the same ConstraintLayout cast
     * applies.
     */
    public static void setBottomMargin(View target, int margin) {
        target.setTranslationY(0);
        ViewGroup.MarginLayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) target.getLayoutParams();
        layoutParams.bottomMargin = margin;
        target.setLayoutParams(layoutParams);
        target.requestLayout();
    }

    /**
     * Fades a view in or out over 100 ms, with visibleWhenHidden as the visibility applied once
     * hidden. When the view is null or already shown, the callback runs immediately. A hide
     * request on a view that is already GONE or INVISIBLE still applies visibleWhenHidden, so it
     * can switch between the two.
     */
    public static void animateVisibility(final View view,
                                         final boolean visible,
                                         final int visibleWhenHidden,
                                         final AnimatorTask.AnimationCallback callback) {
        if (view == null) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        if (visible && view.getVisibility() == View.VISIBLE) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        if (!visible && (view.getVisibility() == View.GONE
                || view.getVisibility() == View.INVISIBLE)) {
            view.setVisibility(visibleWhenHidden);
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        // A show starts from alpha 0, while a hide fades from the current alpha. The view is made
        // VISIBLE in both cases so the fade is drawn.
        if (visible) view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(visible ? 1 : 0).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha is restored to 1 after the final visibility is set, so a hidden view
                // reappears opaque if it is later made visible without this method.
                view.setVisibility(visible ? View.VISIBLE : visibleWhenHidden);
                view.setAlpha(1);
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Same as animateVisibility, with View.GONE as the hidden state.
     */
    public static void animateVisibilityGone(final View view,
                                             final boolean visible,
                                             final AnimatorTask.AnimationCallback callback) {
        if (view == null) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        if (visible && view.getVisibility() == View.VISIBLE) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        if (!visible
                && (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE)) {
            view.setVisibility(View.GONE);
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        if (visible) view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(visible ? 1 : 0).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
                view.setAlpha(1);
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }
}
