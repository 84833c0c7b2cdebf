package ru.zenrenix.taxophone;

import android.app.Application;

/**
 * The app's one Application class; every accessor form its callers use points at the same instance.
 */
public class TaxophoneApplication extends Application {
    private static TaxophoneApplication instance;

    public static TaxophoneApplication instance() {
        return instance;
    }

    public static TaxophoneApplication getInstance() {
        return instance;
    }

    public static TaxophoneApplication get() {
        return instance;
    }

    public static TaxophoneApplication getApplication() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
