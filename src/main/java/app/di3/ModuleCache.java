package app.di3;

import location.LocationProvider;

import dagger.internal.Factory;

/**
 * Provide factory for FeedCacheModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleCache implements Factory<LocationProvider> {
    private final FeedCacheModule module;

    private ModuleCache(FeedCacheModule module) {
        this.module = module;
    }

    @Override
    public LocationProvider get() {
        return module.provideLocationProvider();
    }

    public static ModuleCache create(FeedCacheModule module) {
        return new ModuleCache(module);
    }
}
