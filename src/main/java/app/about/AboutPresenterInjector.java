/*
 * Static setters that write AboutPresenter's package-private fields. They sit in the same package
 * because that is the only way to reach those fields. The setters have no order among themselves,
 * and a field no setter writes stays null.
 */
package app.about;

import analytics.Analytics;

import auth.AuthStorage;

import guides.GuidesProvider;

import logging.ErrorReporter;

import network.DataProvider;

import vtm.VtmGroupProvider;

/**
 * Each method assigns one AboutPresenter field directly, without null checks.
 */
public final class AboutPresenterInjector {

    public static void setVtmGroupProvider(AboutPresenter target, VtmGroupProvider vtmGroupProvider) {
        target.vtmGroupProvider = vtmGroupProvider;
    }

    /**
     * start reads this storage for the phone of the company that vtmGroupProvider reports as
     * current.
     */
    public static void setAuthStorage(AboutPresenter target, AuthStorage authStorage) {
        target.authStorage = authStorage;
    }

    /**
     * The presenter field is named contentRepository, but it holds a GuidesProvider, and start
     * asks it only whether guides are enabled.
     */
    public static void setContentRepository(AboutPresenter target, GuidesProvider contentRepository) {
        target.contentRepository = contentRepository;
    }

    public static void setErrorReporter(AboutPresenter target, ErrorReporter errorReporter) {
        target.errorReporter = errorReporter;
    }

    public static void setAnalytics(AboutPresenter target, Analytics analytics) {
        target.analytics = analytics;
    }

    public static void setDataProvider(AboutPresenter target, DataProvider dataProvider) {
        target.dataProvider = dataProvider;
    }
}
