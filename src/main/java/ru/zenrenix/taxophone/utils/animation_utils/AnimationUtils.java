package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Property animations of views (alpha, size, bottom margin) and direct size changes.
 */
public final class AnimationUtils {
    private AnimationUtils() {
    }

    /**
     * Sizes and margins are applied through the layout params, in whole pixels.
     */
    public enum AnimatedProperty {
        ALPHA,
        HEIGHT,
        WIDTH,
        MARGIN_BOTTOM;

        void apply(View view, float value) {
            if (this == ALPHA) {
                view.setAlpha(value);
                return;
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (this == HEIGHT) {
                params.height = (int) value;
            } else if (this == WIDTH) {
                params.width = (int) value;
            } else {
                ((ViewGroup.MarginLayoutParams) params).bottomMargin = (int) value;
            }
            view.setLayoutParams(params);
        }
    }

    /**
     * The task is returned unstarted.
     */
    public static AnimatorTask createAnimatorTask(View view, AnimatedProperty property, float from,
                                                  float to, long duration) {
        return new AnimatorTask(view, property, from, to, duration);
    }

    public static void setHeight(View view, int height) {
        AnimatedProperty.HEIGHT.apply(view, height);
    }

    /**
     * Adds the space to the view's top and bottom padding.
     */
    public static void applyExtraSpace(View view, int extraSpace) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + extraSpace,
                view.getPaddingRight(), view.getPaddingBottom() + extraSpace);
    }
}
