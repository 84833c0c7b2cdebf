/*
 * Static setters that put analytics, error reporting and payment objects into fields of an
 * AddCardPresenter. Parameter names differ from the fields they fill: settings becomes analytics,
 * logger the error reporter, session the payment manager.
 */
package ui;

import app.payment.PaymentManager;

import analytics.Analytics;
import logging.ErrorReporter;

/**
 * Внедрение зависимостей в {@link AddCardPresenter}.
 */
public final class FieldInjector {

    public static void setSettings(AddCardPresenter presenter, Analytics settings) {
        presenter.analytics = settings;
    }

    public static void setLogger(AddCardPresenter presenter, ErrorReporter logger) {
        presenter.errorReporter = logger;
    }

    public static void setSession(AddCardPresenter presenter, PaymentManager session) {
        presenter.paymentManager = session;
    }

}
