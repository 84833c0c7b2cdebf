package app.di3;

import guides.GuidesProvider;

import dagger.internal.Factory;

/**
 * Provide factory for ContentRepositoryModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleSession implements Factory<GuidesProvider> {
    private final ContentRepositoryModule module;

    private ModuleSession(ContentRepositoryModule module) {
        this.module = module;
    }

    @Override
    public GuidesProvider get() {
        return module.provideGuidesProvider();
    }

    public static ModuleSession create(ContentRepositoryModule module) {
        return new ModuleSession(module);
    }
}
