package app.di3;

import analytics.Analytics;

import dagger.internal.Factory;

/**
 * Provide factory for AnalyticsModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleAnalytics implements Factory<Analytics> {
    private final AnalyticsModule module;

    private ModuleAnalytics(AnalyticsModule module) {
        this.module = module;
    }

    @Override
    public Analytics get() {
        return module.provideAnalytics();
    }

    public static ModuleAnalytics create(AnalyticsModule module) {
        return new ModuleAnalytics(module);
    }
}
