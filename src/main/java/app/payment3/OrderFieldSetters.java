/*
 * Static setters that inject collaborators into a TopUpPresenter by assigning its fields directly,
 * without checks.
 */
package app.payment3;

import analytics.Analytics;

import app.order.OrderManager;

import app.payment.PaymentManager;

import clientinfo.ClientInfoProvider;

import logging.ErrorReporter;

public final class OrderFieldSetters {

    /**
     * Assigns the analytics provider, not a payment state.
     */
    public static void setPaymentState(TopUpPresenter presenter, Analytics orderState) {
        presenter.analyticsProvider = orderState;
    }

    /**
     * Assigns the client info provider.
     */
    public static void setBalance(TopUpPresenter presenter,
                                  ClientInfoProvider clientInfoProvider) {
        presenter.clientInfoProvider = clientInfoProvider;
    }

    /**
     * Assigns the error reporter used for logging.
     */
    public static void setPaymentMethods(TopUpPresenter presenter, ErrorReporter loggingProvider) {
        presenter.loggingProvider = loggingProvider;
    }

    /**
     * Assigns the order manager.
     */
    public static void setSettings(TopUpPresenter presenter, OrderManager orderProvider) {
        presenter.orderProvider = orderProvider;
    }

    public static void setPaymentOptions(TopUpPresenter presenter, PaymentManager paymentProvider) {
        presenter.paymentProvider = paymentProvider;
    }
}
