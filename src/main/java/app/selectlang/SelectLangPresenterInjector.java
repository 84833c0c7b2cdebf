/*
 * Static setters that give a SelectLangPresenter from the selectlang package its collaborators by
 * assigning its fields directly. They keep no state and touch separate fields, so any call order
 * works, and a null presenter throws NullPointerException.
 */
package app.selectlang;

import analytics.Analytics;

import app.address.AddressRepository;

import logging.ErrorReporter;

import selectlang.SelectLangPresenter;

/**
 * Each setter writes the SelectLangPresenter field of the same role, with no null check.
 */
public final class SelectLangPresenterInjector {
    public static void setAnalytics(SelectLangPresenter presenter, Analytics analytics) {
        presenter.analytics = analytics;
    }

    public static void setAddressRepository(SelectLangPresenter presenter, AddressRepository addressRepository) {
        presenter.addressRepository = addressRepository;
    }

    public static void setErrorReporter(SelectLangPresenter presenter, ErrorReporter errorReporter) {
        presenter.errorReporter = errorReporter;
    }
}
