package app.di3;

import dagger.Module;
import dagger.Provides;

import network.BaseHttpConfig;

import okhttp3.OkHttpClient;

/**
 * Hands the settings dialog a fresh OkHttp client builder made by the given HTTP config.
 */
@Module
public class SettingsDialogModule {
    private final BaseHttpConfig config;

    public SettingsDialogModule(BaseHttpConfig config) {
        this.config = config;
    }

    @Provides
    OkHttpClient.Builder provideHttpClientBuilder() {
        return config.createHttpClientBuilder();
    }
}
