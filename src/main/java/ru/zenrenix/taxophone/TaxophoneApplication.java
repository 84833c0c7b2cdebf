package ru.zenrenix.taxophone;

import android.app.Application;
import android.content.Context;

import anr.AnrReporter;
import app.di.AppDependencies;
import app.di2.AppComponent;
import application.ApplicationProvider;

/**
 * The app's one Application class; every accessor form its callers use points at the same instance.
 */
public class TaxophoneApplication extends Application {
    private static TaxophoneApplication instance;

    /** The same instance, for Kotlin callers that read it as a field. */
    public static TaxophoneApplication INSTANCE;

    /** The same instance as a Context. */
    public static Context appContext;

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
        INSTANCE = this;
        appContext = this;
        // ANR reporting follows a server setting, so it starts once the start sequence has them.
        ApplicationProvider.getInstance().observeReady().subscribe(ready -> AnrReporter.start());
    }

    private AppDependencies dependencies;

    /**
     * The one application graph; it fills the self-injecting presenters and adapters. It is built at
     * the first injection, from the singletons as they are then.
     */
    public AppComponent getAppComponent() {
        if (dependencies == null) {
            dependencies = new AppDependencies(this);
        }
        return dependencies.getGraph();
    }

    /** Kotlin callers' companion form of getInstance(). */
    public static final class Companion {
        private Companion() {
        }

        public static TaxophoneApplication getInstance() {
            return instance;
        }
    }

    public AppComponent component() {
        return getAppComponent();
    }

    /** Builds a fresh component: every binding is looked up again on its next injection. */
    public void resetComponents() {
        dependencies = null;
    }

    /** The application manages its components itself. */
    public TaxophoneApplication getComponentManager() {
        return this;
    }
}
