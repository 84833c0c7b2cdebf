/*
 * Sets ImagePickerPresenter's package-visible dependencies from outside the class. The setter
 * names differ from the fields they write: the error reporter goes into loggingProvider and the
 * image cache into contentProvider.
 */
package app.imagepicker;

import analytics.Analytics;

import app.imagecache.ImageCache;

import logging.ErrorReporter;

/**
 * Each method assigns one ImagePickerPresenter field directly, without null checks.
 */
public final class ImagePickerInjector {

    public static void setAnalytics(ImagePickerPresenter target, Analytics analytics) {
        target.analyticsProvider = analytics;
    }

    public static void setLoggingProvider(ImagePickerPresenter target, ErrorReporter errorReporter) {
        target.loggingProvider = errorReporter;
    }

    public static void setImageCache(ImagePickerPresenter target, ImageCache imageCache) {
        target.contentProvider = imageCache;
    }
}
