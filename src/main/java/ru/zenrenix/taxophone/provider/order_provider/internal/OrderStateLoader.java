/*
 * Loads the client's active orders from the server and narrows them to the ones to show.
 * fetchOrders needs an auth token and a VTM key, requests the order states, parses the orders
 * array with Gson and passes the list through a fixed chain of filters. Each filter removes
 * entries in place with a ListIterator and returns the same list. Some filters also have side
 * effects: finished orders with an extra id are closed out in OrderManager, PaymentManager and
 * Analytics, and hidden order ids are cleared from OrderApi storage. pollOrders wraps repeated
 * fetchOrders calls for one order id in an f_2.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.os.Bundle;
import android.text.TextUtils;

import app.payment.PaymentManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import logging.ErrorReporter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import analytics.Analytics;

import vtm.VtmGroupProvider;

import p8.f_2;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import app.order.OrderManager;

import features.FeatureFlags;
import app.storage.OrderApi;

import settings.AppSettings;

import api.ApiClient;

import network.DataProvider;

import cost.OrderCostInfo;

import referral.ReferralInfo;

import errors.ApiErrorCheck;

public class OrderStateLoader {

    private List<OrderForStateResponse> removeInvalidOrders(List<OrderForStateResponse> orders) {
        OrderManager orderManager = OrderManager.getInstance();

        boolean needSmart = !orderManager.isDriverAssigned();
        if (needSmart) {
            ListIterator<OrderForStateResponse> iterator = orders.listIterator();
            while (iterator.hasNext()) {
                OrderForStateResponse response = iterator.next();
                if (isEmptyOrder(response)) {
                    continue;
                }

                iterator.remove();
            }
        }

        return orders;
    }

    /**
     * An order counts as empty when it is null or has neither route points nor a destination;
     * having either one makes it non-empty.
     */
    private boolean isEmptyOrder(OrderForStateResponse response) {
        return response == null || response.getRoutePoints() == null && response.getDestination() == null;
    }

    /**
     * Makes two passes over the hidden ids. Hidden orders that the server reports as finished are
     * removed from OrderApi, recorded with saveLastOrder and dropped from the active ids. Hidden
     * ids the server no longer returns at all are removed and recorded the same way, but the
     * active ids are not touched. Ids are compared as decimal strings of getId, and Long.valueOf
     * throws NumberFormatException for a stored id that is not a decimal long.
     */
    private void clearStaleOrderIds(List<OrderForStateResponse> orders, Set<String> hiddenIds) {
        for (OrderForStateResponse response : orders) {
            String orderId = String.valueOf(response.getId());
            if (!hiddenIds.contains(orderId) || !"finished".equals(response.getState())) {
                continue;
            }

            OrderApi.removeOrder(Long.valueOf(orderId));
            PaymentManager.getInstance().saveLastOrder(orderId);
            OrderManager.getInstance().removeActiveOrderId(response.getId());
        }

        List<String> ids = new ArrayList<>();
        for (OrderForStateResponse response : orders) {
            ids.add(String.valueOf(response.getId()));
        }

        for (String orderId : hiddenIds) {
            if (!ids.contains(orderId)) {
                OrderApi.removeOrder(Long.valueOf(orderId));
                PaymentManager.getInstance().saveLastOrder(orderId);
            }
        }
    }

    private List<OrderForStateResponse> removeProcessedOrders(List<OrderForStateResponse> orders) {
        // The set is a local HashSet copy. OrderApi.removeOrder calls made inside
        // clearStaleOrderIds therefore do not change which orders the loop below removes, so a
        // hidden finished order is both cleaned up and dropped from the result.
        Set<String> handledIds = new HashSet<>(OrderApi.getHiddenOrderIds());
        clearStaleOrderIds(orders, handledIds);

        ListIterator<OrderForStateResponse> iterator = orders.listIterator();
        while (iterator.hasNext()) {
            OrderForStateResponse response = iterator.next();
            boolean found = handledIds.contains(String.valueOf(response.getId()));
            if (!found) {
                continue;
            }

            iterator.remove();
        }
        return orders;
    }

    /**
     * When multi-order is enabled, every order is kept; otherwise only orders with
     * isAvailableForUser stay. The flag is read again for each element.
     */
    private List<OrderForStateResponse> filterByAccess(List<OrderForStateResponse> orders) {
        ListIterator<OrderForStateResponse> iterator = orders.listIterator();

        while (iterator.hasNext()) {
            OrderForStateResponse order = iterator.next();

            if (FeatureFlags.isMultiOrderEnabled()) {
                continue;
            }

            if (order.isAvailableForUser()) {
                continue;
            }

            iterator.remove();
        }

        return orders;
    }

    /**
     * An order with a non-empty extra id that OrderManager does not report as payment-pending is
     * treated as finished: handleFinishedOrder closes it out and it is removed. Orders with no
     * extra id, or still pending, stay in the list.
     */
    private List<OrderForStateResponse> processPendingOrders(List<OrderForStateResponse> orders) {
        ListIterator<OrderForStateResponse> iterator = orders.listIterator();

        while (iterator.hasNext()) {
            OrderForStateResponse order = iterator.next();
            boolean noExtraId = TextUtils.isEmpty(order.getExtraId());

            if (!noExtraId && !OrderManager.getInstance().isPaymentPending(order)) {
                handleFinishedOrder(order);
                iterator.remove();
            }
        }

        return orders;
    }

    /**
     * The VTM key is read once and used for every keyed call. The analytics session is reset and
     * flushed before the order cost is set. Then the order id is cleared from the active and
     * stored ids and recorded in the order and payment stores, and the finish events are logged
     * last.
     */
    private void handleFinishedOrder(OrderForStateResponse order) {
        String vtmKey = VtmGroupProvider.getInstance().getVtmKey();
        Analytics.getInstance().resetSession();
        Analytics.getInstance().flush();
        if (order.getCostInfo() != null) {
            Analytics.getInstance().setOrderCost(order.getCostInfo().getCost());
        }

        OrderManager.getInstance().removeOrderId(order.getId());
        PaymentManager.getInstance().setOrderPayment(order.getId());
        PaymentManager.getInstance().saveTransactionId(order.getId());
        PaymentManager.getInstance().clearOrderId(order.getId());
        PaymentManager.getInstance().storeToken(String.valueOf(order.getId()));
        OrderManager.getInstance().removeActiveOrderId(order.getId());
        OrderManager.getInstance().markOrderDone(order.getId(), vtmKey);
        OrderManager.getInstance().setOrderTag(order.getId(), vtmKey);
        OrderManager.getInstance().markPaymentShown(order.getId(), vtmKey);
        OrderManager.getInstance().markRatingShown(order.getId(), vtmKey);
        OrderManager.getInstance().markOrderDone(order.getId(), vtmKey);
        OrderManager.getInstance().setOrderTag(order.getId(), vtmKey);
        OrderManager.getInstance().markOrderCreated(order.getId(), vtmKey);
        OrderManager.getInstance().setOrderValue(String.valueOf(order.getId()), vtmKey);
        PaymentManager.getInstance().storeClientToken(order.getId(), vtmKey);
        PaymentManager.getInstance().saveClientCardValue(order.getId(), vtmKey);
        PaymentManager.getInstance().saveOrderId(order.getId());
        PaymentManager.getInstance().saveClientOrder(order.getId());

        sendFinishAnalytics(order);
    }

    /**
     * on_order_finish is sent only when cost info exists. Its referral_code is the active
     * referral's code, or the literal string "null" when there is no referral or it is inactive.
     * The QR event does not depend on cost and fires when the auto payment's pay system is QR.
     */
    private void sendFinishAnalytics(OrderForStateResponse response) {
        if (response != null) {
            OrderCostInfo costInfo = response.getCostInfo();
            if (costInfo != null) {
                Bundle bundle = new Bundle();
                bundle.putDouble("cost", costInfo.getCost());

                ReferralInfo referralInfo = AppSettings.getInstance().getReferralInfo();
                String referralCode = "null";
                if (referralInfo != null) {
                    if (referralInfo.isActive()) {
                        referralCode = referralInfo.getCode();
                    }
                }
                bundle.putString("referral_code", referralCode);
                Analytics.getInstance().logEvent("on_order_finish", bundle);
            }

            AutoPaymentForState payment = response.getAutoPayment();
            if (payment != null && payment.getPaySystem() == OrdersHistoryItem.PaySystem.QR) {
                Analytics.getInstance().logEvent("on_pay_by_qr", new Bundle());
            }
        }
    }

    /**
     * Expects every order to have a non-null state, since equals is called on it; an exact match
     * on "aborted" removes the order.
     */
    private List<OrderForStateResponse> removeAborted(List<OrderForStateResponse> orders) {
        ListIterator<OrderForStateResponse> iterator = orders.listIterator();
        while (iterator.hasNext()) {
            if (iterator.next().getState().equals("aborted")) {
                iterator.remove();
            }
        }
        return orders;
    }

    /**
     * Returns the list unchanged when no local VTM key is set. Otherwise an order with no key is
     * given the local key, which keeps it, and any order whose key differs is removed. This
     * assignment changes the parsed objects that callers receive.
     */
    private List<OrderForStateResponse> keepOwnOrders(List<OrderForStateResponse> orders) {
        String vtmKey = VtmGroupProvider.getInstance().getVtmKey();

        if (TextUtils.isEmpty(vtmKey)) {
            return orders;
        }

        ListIterator<OrderForStateResponse> iterator = orders.listIterator();
        while (iterator.hasNext()) {
            OrderForStateResponse orderForStateResponse = iterator.next();

            if (TextUtils.isEmpty(orderForStateResponse.getVtmKey())) {
                orderForStateResponse.setVtmKey(vtmKey);
            }

            if (!vtmKey.equals(orderForStateResponse.getVtmKey())) {
                iterator.remove();
            }
        }

        return orders;
    }

    /**
     * Uses OrderManager's hidden id set, which is a different source from the OrderApi ids used in
     * removeProcessedOrders. Null entries are kept, and a null or empty set leaves the list
     * unchanged.
     */
    private List<OrderForStateResponse> removeDismissedOrders(List<OrderForStateResponse> orders) {
        Set<String> savedOrderIds = OrderManager.getInstance().getHiddenOrderIds();
        if (savedOrderIds != null && !savedOrderIds.isEmpty()) {

            ListIterator<OrderForStateResponse> iterator = orders.listIterator();
            while (iterator.hasNext()) {
                OrderForStateResponse response = iterator.next();

                if (response != null) {
                    boolean contains = savedOrderIds.contains(String.valueOf(response.getId()));
                    if (contains) {
                        iterator.remove();
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Both the auth token and the VTM key must be non-empty; otherwise IllegalArgumentException is
     * thrown before any request is made.
     */
    public List<OrderForStateResponse> fetchOrders(String orderId) throws IOException {
        String authToken = AppSettings.getInstance().getAuthToken();
        String vtmKey = VtmGroupProvider.getInstance().getVtmKey();

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be null");
        }

        if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalArgumentException("VtmKey cannot be null");
        }

        // The second request argument is true unless OrderManager reports the route cost as
        // updated.
        boolean orderChanged = OrderManager.getInstance().isRouteCostUpdated();

        Response<JsonObject> response = ApiClient.getApi()
                .getOrdersState(authToken, !orderChanged, orderId, vtmKey);

        // A null or unsuccessful response, or a null body, skips parsing and ends at the
        // IOException at the bottom of the method.
        if (response != null && response.isSuccessful()) {
            if (response.body() != null) {
                DataProvider.getInstance().setNetworkEnabled(true);

                JsonObject jsonObject = response.body();

                try {
                    int code = jsonObject.get("code").getAsInt();

                    // A non-zero code throws ApiErrorCheck when ApiErrorCheck.isApiError accepts
                    // it, and IOException otherwise.
                    if (code != 0) {
                        if (ApiErrorCheck.isApiError(code)) {
                            throw new ApiErrorCheck();
                        } else {
                            throw new IOException();
                        }
                    }

                    JsonArray orders = jsonObject
                            .get("data")
                            .getAsJsonObject()
                            .get("orders")
                            .getAsJsonArray();

                    Type listType = new TypeToken<ArrayList<OrderForStateResponse>>() {
                    }.getType();

                    // Fields declared final, transient or static are skipped during
                    // deserialization.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();

                    // The filter order matters. keepOwnOrders fills in missing VTM keys before the
                    // others run, and removeProcessedOrders does its OrderApi cleanup on all of
                    // the client's own orders. processPendingOrders closes out finished orders and
                    // removes them before the aborted, empty and dismissed filters run.
                    List<OrderForStateResponse> parsedOrders = gson.fromJson(orders, listType);
                    parsedOrders = keepOwnOrders(parsedOrders);
                    parsedOrders = removeProcessedOrders(parsedOrders);
                    parsedOrders = filterByAccess(parsedOrders);
                    parsedOrders = processPendingOrders(parsedOrders);
                    parsedOrders = removeAborted(parsedOrders);
                    parsedOrders = removeInvalidOrders(parsedOrders);
                    parsedOrders = removeDismissedOrders(parsedOrders);

                    // An empty result after filtering clears OrderManager's orders, and the empty
                    // list is still returned.
                    if (parsedOrders.isEmpty()) {
                        OrderManager.getInstance().clearOrders();
                    }

                    if (FeatureFlags.isMultiOrderEnabled()) {
                        return parsedOrders;
                    }

                    // Only the order with the lowest id is kept
                    if (parsedOrders.size() > 1) {
                        // maxItem holds the lowest id seen so far. For ids 42, 17 and 30, the list
                        // is replaced by a new one holding only the order with id 17.
                        OrderForStateResponse maxItem = null;
                        for (OrderForStateResponse response1 : parsedOrders) {
                            if (maxItem == null) {
                                maxItem = response1;
                            } else if (response1.getId() < maxItem.getId()) {
                                maxItem = response1;
                            }
                        }

                        parsedOrders = new ArrayList<>();
                        parsedOrders.add(maxItem);


                    }
                    return parsedOrders;
                } catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException e) {
                    // Parse failures are reported, then fall through to the generic IOException
                    // rather than returning a partial list.
                    ErrorReporter.getInstance().reportError(e);
                }
            }
        }
        throw new IOException();
    }

    /**
     * The tick value is not used; each call is a full fetchOrders for the same order id.
     */
    private List fetchOrdersForPeriod(String orderId, Long tick) throws Exception {
        return fetchOrders(orderId);
    }

    /**
     * f_2.R receives 0 and 10000 milliseconds. The lambda given to V calls fetchOrdersForPeriod
     * with the same fixed order id for each tick it receives.
     */
    public f_2<List<OrderForStateResponse>> pollOrders(String orderId) {
        return f_2
                .R(0L, 10000L, TimeUnit.MILLISECONDS)
                .V(tick -> fetchOrdersForPeriod(orderId, tick));
    }
}
