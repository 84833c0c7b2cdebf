package app.di3;

import news.NewsProvider;

import dagger.internal.Factory;

/**
 * Provide factory for FeedRepositoryModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleLocationService implements Factory<NewsProvider> {
    private final FeedRepositoryModule module;

    private ModuleLocationService(FeedRepositoryModule module) {
        this.module = module;
    }

    @Override
    public NewsProvider get() {
        return module.provideNewsProvider();
    }

    public static ModuleLocationService create(FeedRepositoryModule module) {
        return new ModuleLocationService(module);
    }
}
