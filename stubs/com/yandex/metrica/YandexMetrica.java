// Stand-in for Yandex Metrica's YandexMetrica (analytics): every call is a no-op and nothing leaves the device.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public final class YandexMetrica {
    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
    }

    public static void sendEventsBuffer() {
    }

    public static void reportError(String message, Throwable error) {
    }
}
