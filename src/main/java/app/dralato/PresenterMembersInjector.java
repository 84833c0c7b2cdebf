/*
 * Static setters that assign dependencies directly to fields of OrdersHistoryPresenter, one field
 * per method. A method's name and its target field differ, so only the assignment line shows where
 * each value goes. For example, setNavigator stores an AppConfig in crewsProvider, and
 * setRepository stores an ImageCache in mediaContentProvider.
 */
package app.dralato;

import clientinfo.ClientInfoProvider;

import preferences.AppPreferences;

import logging.ErrorReporter;

import config.AppConfig;

import analytics.Analytics;

import time.TimeProvider;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import app.order.OrderManager;

import app.crew.CrewTypeManager;

import app.imagecache.ImageCache;

import session.AppSession;

public final class PresenterMembersInjector {
    public static void setAnalytics(OrdersHistoryPresenter ordersHistoryPresenter, Analytics analytics) {
        ordersHistoryPresenter.analyticsProvider = analytics;
    }

    public static void setClientInfoProvider(OrdersHistoryPresenter ordersHistoryPresenter, ClientInfoProvider clientInfoProvider) {
        ordersHistoryPresenter.clientInfoProvider = clientInfoProvider;
    }

    /**
     * Stores the TimeProvider in timeProvider.
     */
    public static void setLocationManager(OrdersHistoryPresenter ordersHistoryPresenter, TimeProvider timeProvider) {
        ordersHistoryPresenter.timeProvider = timeProvider;
    }

    /**
     * Stores the ErrorReporter in loggingProvider.
     */
    public static void setLogger(OrdersHistoryPresenter ordersHistoryPresenter, ErrorReporter errorReporter) {
        ordersHistoryPresenter.loggingProvider = errorReporter;
    }

    /**
     * Stores the AppSession in ordersHistoryProvider, so that field holds the session object.
     */
    public static void setMapManager(OrdersHistoryPresenter ordersHistoryPresenter, AppSession appSession) {
        ordersHistoryPresenter.ordersHistoryProvider = appSession;
    }

    public static void setNavigator(OrdersHistoryPresenter ordersHistoryPresenter, AppConfig appConfig) {
        ordersHistoryPresenter.crewsProvider = appConfig;
    }

    /**
     * Stores the AppPreferences in specialTransportProvider.
     */
    public static void setOrderStateProvider(OrdersHistoryPresenter ordersHistoryPresenter, AppPreferences appPreferences) {
        ordersHistoryPresenter.specialTransportProvider = appPreferences;
    }

    /**
     * Stores the OrderManager in orderProvider.
     */
    public static void setOrdersProvider(OrdersHistoryPresenter ordersHistoryPresenter, OrderManager orderManager) {
        ordersHistoryPresenter.orderProvider = orderManager;
    }

    public static void setRepository(OrdersHistoryPresenter ordersHistoryPresenter, ImageCache imageCache) {
        ordersHistoryPresenter.mediaContentProvider = imageCache;
    }

    public static void setSavedAddressesProvider(OrdersHistoryPresenter ordersHistoryPresenter, SavedAddressesProvider savedAddressesProvider) {
        ordersHistoryPresenter.savedAddressesProvider = savedAddressesProvider;
    }

    /**
     * Stores the CrewTypeManager in crewTypesProvider.
     */
    public static void setTariffManager(OrdersHistoryPresenter ordersHistoryPresenter, CrewTypeManager crewTypeManager) {
        ordersHistoryPresenter.crewTypesProvider = crewTypeManager;
    }
}
