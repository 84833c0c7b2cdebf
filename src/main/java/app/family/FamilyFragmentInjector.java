/*
 * Fills the dependencies of a FamilyMembersPresenter by writing its fields directly, one field per
 * method, and each call replaces that field's earlier value. The method names do not match the
 * fields they set. injectModel sets analyticsProvider, and injectRouter sets applicationProvider.
 * injectPresenter sets authProvider from AppSettings, and injectDataSource sets
 * clientInfoProvider. injectLogger sets loggingProvider, injectScheduler sets orderProvider, and
 * injectNavigator sets paymentProvider.
 */
package app.family;

import clientinfo.ClientInfoProvider;

import app.payment.PaymentManager;

import logging.ErrorReporter;

import analytics.Analytics;

import application.ApplicationProvider;

import app.order.OrderManager;

import settings.AppSettings;

public final class FamilyFragmentInjector {
    public static void injectModel(FamilyMembersPresenter familyMembersPresenter, Analytics analytics) {
        familyMembersPresenter.analyticsProvider = analytics;
    }

    public static void injectRouter(FamilyMembersPresenter familyMembersPresenter, ApplicationProvider applicationProvider) {
        familyMembersPresenter.applicationProvider = applicationProvider;
    }

    public static void injectPresenter(FamilyMembersPresenter familyMembersPresenter, AppSettings appSettings) {
        familyMembersPresenter.authProvider = appSettings;
    }

    public static void injectDataSource(FamilyMembersPresenter familyMembersPresenter, ClientInfoProvider clientInfoProvider) {
        familyMembersPresenter.clientInfoProvider = clientInfoProvider;
    }

    public static void injectLogger(FamilyMembersPresenter familyMembersPresenter, ErrorReporter errorReporter) {
        familyMembersPresenter.loggingProvider = errorReporter;
    }

    public static void injectScheduler(FamilyMembersPresenter familyMembersPresenter, OrderManager orderManager) {
        familyMembersPresenter.orderProvider = orderManager;
    }

    public static void injectNavigator(FamilyMembersPresenter familyMembersPresenter, PaymentManager paymentManager) {
        familyMembersPresenter.paymentProvider = paymentManager;
    }
}
