package app.chatlinks;

import analytics.Analytics;

import auth.AuthStorage;

import vtm.VtmGroupProvider;

/**
 * Each setter writes the ChatLinksPresenter field of the same role, with no null check.
 */
public final class ChatLinksPresenterInjector {
    public static void setVtmGroupProvider(ChatLinksPresenter presenter, VtmGroupProvider vtmGroupProvider) {
        presenter.vtmGroupProvider = vtmGroupProvider;
    }

    public static void setAuthStorage(ChatLinksPresenter presenter, AuthStorage authStorage) {
        presenter.taxiCompanyProvider = authStorage;
    }

    public static void setAnalytics(ChatLinksPresenter presenter, Analytics analytics) {
        presenter.analyticsProvider = analytics;
    }
}
