package renvilor;

import preferences.AppPreferences;

import logging.ErrorReporter;

import analytics.Analytics;

import time.TimeProvider;

import app.order.OrderManager;

/**
 * Static setters that assign dependencies to RenviLorPresenter fields. Each writes exactly
 * one field, so calling a setter again replaces the earlier value.
 */
public final class BundleDetailBinder {

    public static void setBundleStore(RenviLorPresenter p, Analytics view) {
        p.h = view;
    }

    public static void setBundleFilter(RenviLorPresenter p, ErrorReporter view) {
        p.i = view;
    }

    public static void setBundleProvider(RenviLorPresenter p, OrderManager view) {
        p.j = view;
    }

    public static void setBundleCallback(RenviLorPresenter p, AppPreferences view) {
        p.g = view;
    }

    public static void setBundleListener(RenviLorPresenter p, TimeProvider view) {
        p.k = view;
    }
}
