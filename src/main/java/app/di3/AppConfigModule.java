package app.di3;

import config.AppConfig;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one AppConfig it was built with.
 */
@Module
public class AppConfigModule {
    private final AppConfig appConfig;

    public AppConfigModule(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    @Provides
    AppConfig provideAppConfig() {
        return appConfig;
    }
}
