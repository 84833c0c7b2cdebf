// Stand-in for Yandex MapKit's MapKitFactory (and the MapKit it hands out): no native engine, so start and stop do nothing.
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {
    private static final MapKitFactory INSTANCE = new MapKitFactory();

    public static void setApiKey(String apiKey) {
    }

    public static void initialize(Context context) {
    }

    public static MapKitFactory getInstance() {
        return INSTANCE;
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
