package app.di3;

import preferences.AppPreferences;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one AppPreferences it was built with.
 */
@Module
public class PreferencesModule {
    private final AppPreferences appPreferences;

    public PreferencesModule(AppPreferences appPreferences) {
        this.appPreferences = appPreferences;
    }

    @Provides
    AppPreferences provideAppPreferences() {
        return appPreferences;
    }
}
