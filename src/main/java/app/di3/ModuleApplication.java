package app.di3;

import application.ApplicationProvider;

import dagger.internal.Factory;

/**
 * Provide factory for ApplicationModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleApplication implements Factory<ApplicationProvider> {
    private final ApplicationModule module;

    private ModuleApplication(ApplicationModule module) {
        this.module = module;
    }

    @Override
    public ApplicationProvider get() {
        return module.provideApplicationProvider();
    }

    public static ModuleApplication create(ApplicationModule module) {
        return new ModuleApplication(module);
    }
}
