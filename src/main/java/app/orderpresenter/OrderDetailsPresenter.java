// Stands in for the order-details presenter the application graph injects; nothing in the app creates it, so it holds only the members the graph sets.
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

public class OrderDetailsPresenter {
    VtmGroupProvider vtmGroupProvider;
    AddressRepository addressRepository;
    ErrorReporter errorReporter;
    AuthStorage authStorage;
    AppSettings settings;
    ClientInfoProvider clientInfoProvider;
    PushHelper pushHelper;
    Analytics analytics;
    OrderManager orderManager;
}
