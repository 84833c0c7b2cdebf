package account.delete;

import analytics.Analytics;

import app.payment.PaymentManager;

import application.ApplicationProvider;

import clientinfo.ClientInfoProvider;

import logging.ErrorReporter;

import settings.AppSettings;

/**
 * Each setter writes one of AccountDeletePresenter's providers.
 */
public final class AccountDeletePresenterInjector {
    private AccountDeletePresenterInjector() {
    }

    public static void setAnalytics(AccountDeletePresenter presenter, Analytics analytics) {
        presenter.analyticsProvider = analytics;
    }

    public static void setSettings(AccountDeletePresenter presenter, AppSettings settings) {
        presenter.authProvider = settings;
    }

    public static void setErrorReporter(AccountDeletePresenter presenter, ErrorReporter errorReporter) {
        presenter.loggingProvider = errorReporter;
    }

    public static void setClientInfoProvider(AccountDeletePresenter presenter, ClientInfoProvider clientInfoProvider) {
        presenter.clientProvider = clientInfoProvider;
    }

    public static void setApplicationProvider(AccountDeletePresenter presenter, ApplicationProvider applicationProvider) {
        presenter.applicationProvider = applicationProvider;
    }

    public static void setPaymentManager(AccountDeletePresenter presenter, PaymentManager paymentManager) {
        presenter.paymentProvider = paymentManager;
    }
}
