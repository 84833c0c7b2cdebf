/*
 * Static setters for ChatLinksPresenter's dependencies. Setter and field names differ:
 * setAuthStorage writes taxiCompanyProvider and setAnalytics writes analyticsProvider, so renaming
 * those presenter fields means changing the matching line here.
 */
package app.chatlinks;

import analytics.Analytics;

import auth.AuthStorage;

import vtm.VtmGroupProvider;

/**
 * Each method assigns one ChatLinksPresenter field directly, without null checks.
 */
public final class ChatLinksPresenterInjector {

    public static void setVtmGroupProvider(ChatLinksPresenter target, VtmGroupProvider vtmGroupProvider) {
        target.vtmGroupProvider = vtmGroupProvider;
    }

    public static void setAuthStorage(ChatLinksPresenter target, AuthStorage authStorage) {
        target.taxiCompanyProvider = authStorage;
    }

    public static void setAnalytics(ChatLinksPresenter target, Analytics analytics) {
        target.analyticsProvider = analytics;
    }
}
