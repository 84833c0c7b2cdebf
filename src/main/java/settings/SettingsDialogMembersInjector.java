package settings;

import okhttp3.OkHttpClient;

public final class SettingsDialogMembersInjector {

    /**
     * Writes the package-private field directly, with no null check.
     */
    public static void inject(SettingsDialog dialog, OkHttpClient.Builder httpClientBuilder) {
        dialog.httpClientBuilder = httpClientBuilder;
    }
}
