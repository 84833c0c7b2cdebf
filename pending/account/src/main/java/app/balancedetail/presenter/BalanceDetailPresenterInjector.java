package app.balancedetail.presenter;

import analytics.Analytics;

import clientinfo.ClientInfoProvider;

import logging.ErrorReporter;

import push.PushHelper;

import settings.AppSettings;

/**
 * Each setter writes one of BalanceDetailPresenter's providers.
 */
public final class BalanceDetailPresenterInjector {
    private BalanceDetailPresenterInjector() {
    }

    public static void setAnalytics(BalanceDetailPresenter presenter, Analytics analytics) {
        presenter.analyticsProvider = analytics;
    }

    public static void setSettings(BalanceDetailPresenter presenter, AppSettings settings) {
        presenter.authProvider = settings;
    }

    public static void setClientInfoProvider(BalanceDetailPresenter presenter, ClientInfoProvider clientInfoProvider) {
        presenter.clientProvider = clientInfoProvider;
    }

    public static void setErrorReporter(BalanceDetailPresenter presenter, ErrorReporter errorReporter) {
        presenter.loggingProvider = errorReporter;
    }

    public static void setPushHelper(BalanceDetailPresenter presenter, PushHelper pushHelper) {
        presenter.pushProvider = pushHelper;
    }
}
