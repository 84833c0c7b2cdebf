package modules;

import android.content.Context;

/**
 * Provide factory for TaskModule: every call asks the module again.
 */
public final class TaskModuleProvideFactory {
    private TaskModuleProvideFactory() {
    }

    public static Context provide(TaskModule module) {
        return module.provideContext();
    }
}
