/*
 * Static setters that give an OrderDetailsPresenter its collaborators by writing its
 * package-private fields directly, which works only because both classes share the
 * app.orderpresenter package. The class keeps no state of its own. Each setter touches a different
 * field, so the calls can run in any order, and a second call replaces the earlier value. A null
 * presenter throws NullPointerException.
 */
package app.orderpresenter;

import analytics.Analytics;

import app.address.AddressRepository;
import app.order.OrderManager;

import auth.AuthStorage;

import clientinfo.ClientInfoProvider;

import logging.ErrorReporter;

import push.PushHelper;

import settings.AppSettings;

import vtm.VtmGroupProvider;

/**
 * Each setter writes the OrderDetailsPresenter field of the same role, with no null check.
 */
public final class OrderDetailsPresenterInjector {
    /**
     * Nothing checks that every setter has run, so any field whose setter is skipped stays null.
     */
    public static void setVtmGroupProvider(OrderDetailsPresenter presenter, VtmGroupProvider vtmGroupProvider) {
        presenter.vtmGroupProvider = vtmGroupProvider;
    }

    public static void setAddressRepository(OrderDetailsPresenter presenter, AddressRepository addressRepository) {
        presenter.addressRepository = addressRepository;
    }

    public static void setErrorReporter(OrderDetailsPresenter presenter, ErrorReporter errorReporter) {
        presenter.errorReporter = errorReporter;
    }

    public static void setAuthStorage(OrderDetailsPresenter presenter, AuthStorage authStorage) {
        presenter.authStorage = authStorage;
    }

    public static void setSettings(OrderDetailsPresenter presenter, AppSettings settings) {
        presenter.settings = settings;
    }

    public static void setClientInfoProvider(OrderDetailsPresenter presenter, ClientInfoProvider clientInfoProvider) {
        presenter.clientInfoProvider = clientInfoProvider;
    }

    public static void setPushHelper(OrderDetailsPresenter presenter, PushHelper pushHelper) {
        presenter.pushHelper = pushHelper;
    }

    public static void setAnalytics(OrderDetailsPresenter presenter, Analytics analytics) {
        presenter.analytics = analytics;
    }

    public static void setOrderManager(OrderDetailsPresenter presenter, OrderManager orderManager) {
        presenter.orderManager = orderManager;
    }
}
