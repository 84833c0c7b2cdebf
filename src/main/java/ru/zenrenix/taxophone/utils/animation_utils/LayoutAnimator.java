package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Moves two stacked rows past each other (the departure and arrival swap), then puts them back
 * for their contents to be exchanged.
 */
public class LayoutAnimator {
    private static final long DURATION_MS = 250L;

    /**
     * The upper row slides down to the lower one's place and the lower one up; at the end both
     * return and onEnd runs.
     */
    public void animateSwap(View upper, View lower, Runnable onEnd) {
        float distance = lower.getY() - upper.getY();
        upper.animate().translationY(distance).setDuration(DURATION_MS).start();
        lower.animate().translationY(-distance).setDuration(DURATION_MS).withEndAction(() -> {
            upper.setTranslationY(0f);
            lower.setTranslationY(0f);
            onEnd.run();
        }).start();
    }
}
