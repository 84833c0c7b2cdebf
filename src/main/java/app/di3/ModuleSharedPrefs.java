package app.di3;

import time.TimeProvider;

import dagger.internal.Factory;

/**
 * Provide factory for TimeModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleSharedPrefs implements Factory<TimeProvider> {
    private final TimeModule module;

    private ModuleSharedPrefs(TimeModule module) {
        this.module = module;
    }

    @Override
    public TimeProvider get() {
        return module.provideTimeProvider();
    }

    public static ModuleSharedPrefs create(TimeModule module) {
        return new ModuleSharedPrefs(module);
    }
}
