package app.di3;

import application.ApplicationProvider;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one ApplicationProvider it was built with.
 */
@Module
public class ApplicationModule {
    private final ApplicationProvider applicationProvider;

    public ApplicationModule(ApplicationProvider applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    @Provides
    ApplicationProvider provideApplicationProvider() {
        return applicationProvider;
    }
}
