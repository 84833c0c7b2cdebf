/*
 * Static setters that fill the fields of AuthPresenter2. Each one writes exactly one field and
 * nothing else, so they can run in any order, and calling one again overwrites the value. The
 * method names do not tell what gets stored, so go by the types. For example, setAnalytics stores
 * a ClientInfoProvider and setNavigator stores an Analytics instance.
 */
package auth2;

import clientinfo.ClientInfoProvider;

import app.address.AddressRepository;

import app.payment.PaymentManager;

import vtm.VtmGroupProvider;

import application.ApplicationProvider;

import settings.AppSettings;

import analytics.Analytics;

import logging.ErrorReporter;

import auth.AuthStorage;

import push.PushHelper;

public final class PresenterInjector {
    public static void setErrorHandler(AuthPresenter2 obj, ErrorReporter errorReporter) {
       obj.loggingProvider = errorReporter;
    }

    public static void setPushHelper(AuthPresenter2 obj, PushHelper pushHelper) {
        obj.pushProvider = pushHelper;
    }

    /**
     * The ApplicationProvider lands in applicationProvider, whatever the method name says.
     */
    public static void setSettings(AuthPresenter2 obj, ApplicationProvider applicationProvider) {
        obj.applicationProvider = applicationProvider;
    }

    /**
     * An AddressRepository is what the localeProvider field receives.
     */
    public static void setResourceProvider(AuthPresenter2 obj, AddressRepository addressRepository) {
        obj.localeProvider = addressRepository;
    }

    public static void setAnalytics(AuthPresenter2 obj, ClientInfoProvider clientInfoProvider) {
       obj.clientInfoProvider = clientInfoProvider;
    }
    public static void setNavigator(AuthPresenter2 obj, Analytics analytics) {
       obj.analyticsProvider = analytics;
    }

    public static void setDispatcher(AuthPresenter2 obj, PaymentManager paymentManager) {
       obj.paymentProvider = paymentManager;
    }

    public static void setLocationProvider(AuthPresenter2 obj, VtmGroupProvider vtmGroupProvider) {
        obj.vtmGroupProvider = vtmGroupProvider;
    }

    /**
     * The authProvider field holds AppSettings, so code reading authProvider gets the settings
     * object.
     */
    public static void setRepository(AuthPresenter2 obj, AppSettings appSettings) {
        obj.authProvider = appSettings;
    }

    /**
     * The taxiCompanyProvider field holds the AuthStorage instance.
     */
    public static void setAuthProvider(AuthPresenter2 obj, AuthStorage authStorage) {
        obj.taxiCompanyProvider = authStorage;
    }
}
