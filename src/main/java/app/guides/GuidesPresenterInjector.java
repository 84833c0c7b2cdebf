package app.guides;

import analytics.Analytics;

import guides.GuidesProvider;

/**
 * Each method assigns one GuidesPresenter field directly, without null checks.
 */
public final class GuidesPresenterInjector {

    public static void setContentRepository(GuidesPresenter target, GuidesProvider contentRepository) {
        target.contentRepository = contentRepository;
    }

    public static void setAnalytics(GuidesPresenter target, Analytics analytics) {
        target.analytics = analytics;
    }
}
