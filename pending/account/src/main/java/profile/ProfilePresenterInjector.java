package profile;

import analytics.Analytics;

import app.payment.PaymentManager;

import application.ApplicationProvider;

import clientinfo.ClientInfoProvider;

import logging.ErrorReporter;

import promo.PromoManager;

import push.PushHelper;

import settings.AppSettings;

import vtm.VtmGroupProvider;

/**
 * Each setter writes one of ProfilePresenter's injected providers.
 */
public final class ProfilePresenterInjector {
    private ProfilePresenterInjector() {
    }

    public static void setSettings(ProfilePresenter presenter, AppSettings settings) {
        presenter.authProvider = settings;
    }

    public static void setClientInfoProvider(ProfilePresenter presenter, ClientInfoProvider clientInfoProvider) {
        presenter.clientProvider = clientInfoProvider;
    }

    public static void setAnalyticsProvider(ProfilePresenter presenter, Analytics analytics) {
        presenter.analyticsProvider = analytics;
    }

    public static void setLoggingProvider(ProfilePresenter presenter, ErrorReporter errorReporter) {
        presenter.loggingProvider = errorReporter;
    }

    public static void setPaymentProvider(ProfilePresenter presenter, PaymentManager paymentManager) {
        presenter.paymentProvider = paymentManager;
    }

    public static void setPromotionProvider(ProfilePresenter presenter, PromoManager promoManager) {
        presenter.promotionProvider = promoManager;
    }

    public static void setPushProvider(ProfilePresenter presenter, PushHelper pushHelper) {
        presenter.pushProvider = pushHelper;
    }

    public static void setVtmGroupProvider(ProfilePresenter presenter, VtmGroupProvider vtmGroupProvider) {
        presenter.vtmGroupProvider = vtmGroupProvider;
    }

    public static void setApplicationProvider(ProfilePresenter presenter, ApplicationProvider applicationProvider) {
        presenter.applicationProvider = applicationProvider;
    }
}
