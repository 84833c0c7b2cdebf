// Shrunk name of androidx.transition.TransitionManager.
package androidx.transition;

import android.view.ViewGroup;

public final class k_2 {
    private k_2() {
    }

    public static void a(ViewGroup sceneRoot) {
        TransitionManager.beginDelayedTransition(sceneRoot);
    }

    public static void b(ViewGroup sceneRoot, Transition transition) {
        TransitionManager.beginDelayedTransition(sceneRoot, transition);
    }
}
