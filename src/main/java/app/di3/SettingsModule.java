package app.di3;

import settings.AppSettings;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one AppSettings it was built with.
 */
@Module
public class SettingsModule {
    private final AppSettings appSettings;

    public SettingsModule(AppSettings appSettings) {
        this.appSettings = appSettings;
    }

    @Provides
    AppSettings provideAppSettings() {
        return appSettings;
    }
}
