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
package app.imagepicker;




/**
 * Each setter writes the ImagePickerPresenter field of the same role, with no null check.
 */
public final class ImagePickerInjector {
    public static void setAnalytics(ImagePickerPresenter presenter, Analytics analytics) {
        presenter.analyticsProvider = analytics;
    }

    public static void setLoggingProvider(ImagePickerPresenter presenter, ErrorReporter errorReporter) {
        presenter.loggingProvider = errorReporter;
    }

    public static void setImageCache(ImagePickerPresenter presenter, ImageCache imageCache) {
        presenter.contentProvider = imageCache;
    }
}
