/*
 * Eight static injectors, each writing one dependency into one NewsPresenter field. The method
 * names describe neither the field nor the type, so choose an injector by its parameter type.
 */
package app.news;

import location.LocationProvider;

import logging.ErrorReporter;

import analytics.Analytics;

import guides.GuidesProvider;

import vtm.VtmGroupProvider;

import push.PushHelper;

import app.order.OrderManager;

import news.NewsProvider;

public final class NewsScreenAccessor {
    public static void injectFilter(NewsPresenter presenter, Analytics analytics) {
        presenter.analytics = analytics;
    }

    /**
     * Takes a NewsProvider, not a sorter, and stores it in zfProvider.
     */
    public static void injectSorter(NewsPresenter presenter, NewsProvider zfProvider) {
        presenter.zfProvider = zfProvider;
    }

    /**
     * Takes a LocationProvider and stores it in egProvider.
     */
    public static void injectRouter(NewsPresenter presenter, LocationProvider egProvider) {
        presenter.egProvider = egProvider;
    }

    /**
     * Stores the ErrorReporter in errorReporter.
     */
    public static void injectLogger(NewsPresenter presenter, ErrorReporter errorReporter) {
        presenter.errorReporter = errorReporter;
    }

    /**
     * Takes a GuidesProvider and stores it in mgProvider.
     */
    public static void injectPrefs(NewsPresenter presenter, GuidesProvider mgProvider) {
        presenter.mgProvider = mgProvider;
    }

    /**
     * Takes an OrderManager and stores it in orderManager.
     */
    public static void injectCache(NewsPresenter presenter, OrderManager orderManager) {
        presenter.orderManager = orderManager;
    }

    /**
     * Takes a PushHelper and stores it in pushHelper.
     */
    public static void injectTimer(NewsPresenter presenter, PushHelper pushHelper) {
        presenter.pushHelper = pushHelper;
    }

    /**
     * Takes a VtmGroupProvider and stores it in vtmGroupProvider.
     */
    public static void injectClock(NewsPresenter presenter, VtmGroupProvider vtmGroupProvider) {
        presenter.vtmGroupProvider = vtmGroupProvider;
    }
}
