package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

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

        float current(View view) {
            if (this == ALPHA) {
                return view.getAlpha();
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (this == HEIGHT) {
                return view.getHeight();
            } else if (this == WIDTH) {
                return view.getWidth();
            }
            return ((ViewGroup.MarginLayoutParams) params).bottomMargin;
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

    /**
     * A loading placeholder's shape is its view's background; a missing view has none.
     */
    public static Drawable getBackground(View view) {
        return view != null ? view.getBackground() : null;
    }

    public static Drawable getBackgroundDrawable(TextView view) {
        return getBackground(view);
    }

    public static Drawable getTextPlaceholder(TextView view) {
        return getBackground(view);
    }

    public static Drawable getImagePlaceholder(ImageView view) {
        return getBackground(view);
    }

    /**
     * Tints the drawable with the color resource; a null drawable is left alone.
     */
    public static void setTint(Context context, Drawable drawable, int colorRes) {
        if (drawable != null) {
            DrawableCompat.setTint(drawable.mutate(), ContextCompat.getColor(context, colorRes));
        }
    }

    public static void tintDrawable(Context context, Drawable drawable, int colorRes) {
        setTint(context, drawable, colorRes);
    }

    public static void tintPlaceholder(Context context, Drawable drawable, int colorRes) {
        setTint(context, drawable, colorRes);
    }

    /**
     * Shows the view, fading it in.
     */
    public static void animateIn(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(250L).start();
    }

    /**
     * Shakes the view sideways by the offset and back, as a refusal.
     */
    public static void shake(View view, int offset) {
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, offset, -offset, offset, 0f)
                .setDuration(300L)
                .start();
    }

    /**
     * Hides the view, fading it out; it is GONE at the end, with its alpha back at full for the
     * next show. A fade stopped before its end (cancelAnimations) leaves the view shown, at full
     * alpha.
     */
    public static void hide(View view) {
        hide(view, () -> {
        });
    }

    /**
     * The height the view wants with nothing limiting it.
     */
    public static int measureHeight(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    /**
     * The width the view wants with nothing limiting it.
     */
    public static int measureWidth(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    /**
     * Stops the view's running and pending animations where they are.
     */
    public static void cancelAnimations(View view) {
        view.animate().cancel();
        view.clearAnimation();
    }

    /**
     * Told when a layout animation has finished.
     */
    public interface AnimationEndCallback {
        void onAnimationEnd();
    }

    /**
     * Fades the view's background from one color to the other.
     */
    public static void animateBackgroundColor(View view, int fromColor, int toColor) {
        if (view == null) return;
        ValueAnimator animator = ValueAnimator.ofArgb(fromColor, toColor);
        animator.addUpdateListener(animation -> view.setBackgroundColor((int) animation.getAnimatedValue()));
        animator.start();
    }

    /**
     * Fades the text from one color to the other.
     */
    public static void animateTextColor(TextView view, int fromColor, int toColor) {
        if (view == null) return;
        ValueAnimator animator = ValueAnimator.ofArgb(fromColor, toColor);
        animator.addUpdateListener(animation -> view.setTextColor((int) animation.getAnimatedValue()));
        animator.start();
    }

    /**
     * Fades the view to the opacity.
     */
    public static void animateAlpha(View view, float alpha) {
        if (view == null) return;
        view.animate().cancel();
        view.animate().alpha(alpha).start();
    }

    /**
     * How far down the screen the view's top is, in pixels.
     */
    public static int getTopOffset(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Grows or shrinks the view to the height (0 folds it away), animated or at once; the root lays
     * itself out on each step.
     */
    public static void animateHeight(ViewGroup root, View view, int height, boolean animate) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!animate) {
            params.height = height;
            view.setLayoutParams(params);
            root.requestLayout();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(Math.max(0, view.getHeight()), height);
        animator.addUpdateListener(animation -> {
            params.height = (int) animation.getAnimatedValue();
            view.setLayoutParams(params);
            root.requestLayout();
        });
        animator.start();
    }

    /**
     * Animates the group's children appearing, going and changing size.
     */
    public static void applyAnimation(ViewGroup group) {
        LayoutTransition transition = new LayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        group.setLayoutTransition(transition);
    }

    /**
     * Gives the view back the height its content wants, after an animation set it.
     */
    public static void resetHeight(View view) {
        setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Hides the view like hide(View), then runs end.
     */
    public static void hide(View view, Runnable end) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(250L).setListener(new AnimatorListenerAdapter() {
            private boolean stopped;

            @Override
            public void onAnimationCancel(Animator animation) {
                stopped = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                view.setAlpha(1f);
                if (!stopped) {
                    view.setVisibility(View.GONE);
                    end.run();
                }
            }
        }).start();
    }

    /**
     * Slides the top bar up out of sight, then runs end.
     */
    public static void hideTopBar(View topBar, Runnable end) {
        topBar.animate().cancel();
        topBar.animate().translationY(-topBar.getHeight()).setDuration(250L).withEndAction(end).start();
    }

    /**
     * Shows the top bar and slides it back down, then runs end.
     */
    public static void showTopBar(View topBar, Runnable end) {
        topBar.setVisibility(View.VISIBLE);
        topBar.animate().cancel();
        topBar.animate().translationY(0f).setDuration(250L).withEndAction(end).start();
    }

    /**
     * Fades the search panel and the dim background behind it in: start runs first, end once
     * both are shown.
     */
    public static void showSearchPanel(View background, View panel, Runnable start, Runnable end) {
        start.run();
        background.setAlpha(0f);
        panel.setAlpha(0f);
        background.setVisibility(View.VISIBLE);
        panel.setVisibility(View.VISIBLE);
        background.animate().alpha(1f).setDuration(250L).start();
        panel.animate().alpha(1f).setDuration(250L).withEndAction(end).start();
    }

    /**
     * Fades them out: start runs first, end once both are gone.
     */
    public static void hideSearchPanel(View background, View panel, Runnable start, Runnable end) {
        start.run();
        background.animate().alpha(0f).setDuration(250L).withEndAction(() -> background.setVisibility(View.GONE)).start();
        panel.animate().alpha(0f).setDuration(250L).withEndAction(() -> {
            panel.setVisibility(View.GONE);
            end.run();
        }).start();
    }

    /**
     * Grows or shrinks the view to the height, animated, its parent laying itself out on each step.
     */
    public static void animateHeight(View view, int height) {
        animateHeight((ViewGroup) view.getParent(), view, height, true);
    }

    /**
     * The space kept under the panels at the bottom of the screen.
     */
    public static int bottomMargin() {
        return TaxophoneApplication.getApplication().getResources()
                .getDimensionPixelSize(R.dimen.medium_margin);
    }

    /**
     * Pushes the view down by offset pixels, from where a later animation can slide it back.
     */
    public static void applyOffset(View view, int offset) {
        view.setTranslationY(offset);
    }

    public static void resetTranslation(View view) {
        view.setTranslationY(0f);
    }

    /**
     * Stops the view's animations and puts it back in place, fully opaque.
     */
    public static void resetView(View view) {
        cancelAnimations(view);
        view.setTranslationY(0f);
        view.setAlpha(1f);
    }

    public static void cancelAnimation(View view) {
        cancelAnimations(view);
    }

    public static void clearAnimation(View view) {
        cancelAnimations(view);
    }

    /**
     * The group's next child changes are animated.
     */
    public static void beginTransition(ViewGroup group) {
        TransitionManager.beginDelayedTransition(group);
    }

    /**
     * The view takes its content's height again and is shown.
     */
    public static void expand(View view) {
        setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The view shrinks to no height.
     */
    public static void collapse(View view) {
        createAnimatorTask(view, AnimatedProperty.HEIGHT, Float.NaN, 0, 150L).start();
    }

    /**
     * Shows the view, fading it in from its current alpha.
     */
    public static void show(View view) {
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(250L).start();
    }

    public static void fadeIn(View view) {
        show(view);
    }

    /**
     * Makes the view transparent, so that showing it can fade it in.
     */
    public static void prepareForFadeIn(View view) {
        view.setAlpha(0f);
    }

    /**
     * The height the view's content needs at the view's own width.
     */
    public static int getContentHeight(View view) {
        int width = view.getWidth();
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    public static void setBottomMargin(View view, int margin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            AnimatedProperty.MARGIN_BOTTOM.apply(view, margin);
        }
    }

    /**
     * Rounds the view's corners by clipping it to a rounded outline.
     */
    public static void setCornerRadius(View view, int radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }
}
