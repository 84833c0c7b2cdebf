package settings;

import okhttp3.OkHttpClient;

/**
 * The settings dialog's injected member: SettingsDialogComponent hands it an HTTP client builder.
 */
public class SettingsDialog {
    // Set by the dependency injector
    OkHttpClient.Builder httpClientBuilder;
}
