package app.di3;

import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

import dagger.internal.Factory;

/**
 * Provide factory for GeoserviceApiModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleGeoservice implements Factory<TMGeoserviceApiService> {
    private final GeoserviceApiModule module;

    private ModuleGeoservice(GeoserviceApiModule module) {
        this.module = module;
    }

    @Override
    public TMGeoserviceApiService get() {
        return module.provideTMGeoserviceApiService();
    }

    public static ModuleGeoservice create(GeoserviceApiModule module) {
        return new ModuleGeoservice(module);
    }
}
