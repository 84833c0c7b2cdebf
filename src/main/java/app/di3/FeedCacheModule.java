package app.di3;

import location.LocationProvider;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one LocationProvider it was built with.
 */
@Module
public class FeedCacheModule {
    private final LocationProvider locationProvider;

    public FeedCacheModule(LocationProvider locationProvider) {
        this.locationProvider = locationProvider;
    }

    @Provides
    LocationProvider provideLocationProvider() {
        return locationProvider;
    }
}
