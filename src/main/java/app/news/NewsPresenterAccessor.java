/*
 * Static setters that write an AddressRepository into a NewsAdapter's localeProvider field and an
 * ErrorReporter into its loggingProvider field.
 */
package app.news;

import app.address.AddressRepository;

import logging.ErrorReporter;

public final class NewsPresenterAccessor {
    public static void injectLocaleProvider(NewsAdapter adapter, AddressRepository addressRepository) {
        adapter.localeProvider = addressRepository;
    }

    public static void injectLoggingProvider(NewsAdapter adapter, ErrorReporter errorReporter) {
        adapter.loggingProvider = errorReporter;
    }
}
