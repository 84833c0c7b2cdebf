package mf;

import io.reactivex.Observable;

import application.ApplicationProvider;
import config.AppConfig;
import json.JsonPayload;

/**
 * The company's settings as one payload, for the screens that follow them (the main screen's
 * footer and tabs).
 */
public class PayloadProvider {
    private static final PayloadProvider instance = new PayloadProvider();

    public static PayloadProvider getInstance() {
        return instance;
    }

    /**
     * The settings as loaded; null until the server sent them.
     */
    public JsonPayload getPayload() {
        AppConfig config = AppConfig.getInstance();
        return config.isLoaded() ? new JsonPayload(System.currentTimeMillis(), config.getSettings()) : null;
    }

    /**
     * The settings each time the start sequence settles on its company.
     */
    public Observable<JsonPayload> getPayloadChanges() {
        return ApplicationProvider.getInstance().observeReady()
                .filter(ready -> getPayload() != null)
                .map(ready -> getPayload());
    }
}
