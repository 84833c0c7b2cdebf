package tasks;

import android.content.Context;

public final class TaskMembersInjector {

    /**
     * Writes the package-private field directly, with no null check.
     */
    public static void injectDependency(Task target, Context context) {
        target.context = context;
    }
}
