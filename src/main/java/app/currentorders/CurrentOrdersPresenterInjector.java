/*
 * Static setters that each write one CurrentOrdersPresenter dependency, one field per call. The
 * presenter sits in the currentorders package, outside this one, so each field written here must
 * be visible from outside that package. The setters have no order among themselves, and any field
 * none of them writes stays null.
 */
package app.currentorders;

import analytics.Analytics;

import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.payment.PaymentManager;

import application.ApplicationProvider;

import clientinfo.ClientInfoProvider;

import currentorders.CurrentOrdersPresenter;

import logging.ErrorReporter;

import preferences.AppPreferences;

import requirements.RequirementsManager;

import time.TimeProvider;

/**
 * Each setter writes the CurrentOrdersPresenter field of the same role, with no null check.
 */
public final class CurrentOrdersPresenterInjector {
    /**
     * Each setter writes a field named like its parameter, so a renamed field needs the matching
     * assignment changed here.
     */
    public static void setPreferences(CurrentOrdersPresenter presenter, AppPreferences preferences) {
        presenter.preferences = preferences;
    }

    public static void setCrewTypeManager(CurrentOrdersPresenter presenter, CrewTypeManager crewTypeManager) {
        presenter.crewTypeManager = crewTypeManager;
    }

    public static void setClientInfoProvider(CurrentOrdersPresenter presenter, ClientInfoProvider clientInfoProvider) {
        presenter.clientInfoProvider = clientInfoProvider;
    }

    /**
     * The other setters do not depend on this one; any order of calls gives the same result.
     */
    public static void setOrderManager(CurrentOrdersPresenter presenter, OrderManager orderManager) {
        presenter.orderManager = orderManager;
    }

    public static void setErrorReporter(CurrentOrdersPresenter presenter, ErrorReporter errorReporter) {
        presenter.errorReporter = errorReporter;
    }

    public static void setTimeProvider(CurrentOrdersPresenter presenter, TimeProvider timeProvider) {
        presenter.timeProvider = timeProvider;
    }

    public static void setAnalytics(CurrentOrdersPresenter presenter, Analytics analytics) {
        presenter.analytics = analytics;
    }

    public static void setPaymentManager(CurrentOrdersPresenter presenter, PaymentManager paymentManager) {
        presenter.paymentManager = paymentManager;
    }

    public static void setRequirementsManager(CurrentOrdersPresenter presenter, RequirementsManager requirementsManager) {
        presenter.requirementsManager = requirementsManager;
    }

    public static void setApplicationProvider(CurrentOrdersPresenter presenter, ApplicationProvider applicationProvider) {
        presenter.applicationProvider = applicationProvider;
    }
}
