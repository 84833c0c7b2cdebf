package app.di3;

import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one TMGeoserviceApiService it was built with.
 */
@Module
public class GeoserviceApiModule {
    private final TMGeoserviceApiService tMGeoserviceApiService;

    public GeoserviceApiModule(TMGeoserviceApiService tMGeoserviceApiService) {
        this.tMGeoserviceApiService = tMGeoserviceApiService;
    }

    @Provides
    TMGeoserviceApiService provideTMGeoserviceApiService() {
        return tMGeoserviceApiService;
    }
}
