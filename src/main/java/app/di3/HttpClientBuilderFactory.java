package app.di3;

import okhttp3.OkHttpClient;

/**
 * Provide factory for SettingsDialogModule: every call asks the module for a new builder.
 */
public final class HttpClientBuilderFactory {
    private HttpClientBuilderFactory() {
    }

    public static OkHttpClient.Builder create(SettingsDialogModule module) {
        return module.provideHttpClientBuilder();
    }
}
