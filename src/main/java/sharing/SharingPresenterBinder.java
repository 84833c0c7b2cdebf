/*
 * Each static setter writes one field of a SharingPresenter2: setNavigator sets analytics,
 * setErrorLogger sets errorReporter, setConfig sets paymentManager, and setRepository sets
 * promoManager.
 */
package sharing;

import analytics.Analytics;

import logging.ErrorReporter;

import app.payment.PaymentManager;

import promo.PromoManager;

public final class SharingPresenterBinder {
	public static void setNavigator(SharingPresenter2 instance, Analytics value) {
		instance.analytics = value;
	}

	public static void setErrorLogger(SharingPresenter2 instance, ErrorReporter value) {
		instance.errorReporter = value;
	}

	public static void setConfig(SharingPresenter2 instance, PaymentManager value) {
		instance.paymentManager = value;
	}

	public static void setRepository(SharingPresenter2 instance, PromoManager value) {
		instance.promoManager = value;
	}
}
