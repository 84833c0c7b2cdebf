package app.di3;

import analytics.Analytics;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one Analytics it was built with.
 */
@Module
public class AnalyticsModule {
    private final Analytics analytics;

    public AnalyticsModule(Analytics analytics) {
        this.analytics = analytics;
    }

    @Provides
    Analytics provideAnalytics() {
        return analytics;
    }
}
