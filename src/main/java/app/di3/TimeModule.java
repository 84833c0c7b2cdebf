package app.di3;

import time.TimeProvider;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one TimeProvider it was built with.
 */
@Module
public class TimeModule {
    private final TimeProvider timeProvider;

    public TimeModule(TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }

    @Provides
    TimeProvider provideTimeProvider() {
        return timeProvider;
    }
}
