/*
 * Fetches an order's current state from the server and turns the reply into an
 * OrderForStateResponse. requestOrderState checks its guard and delegates to
 * requestOrderStateNoErrors. That method builds the request flags from OrderManager and other
 * singletons, times the call, checks the response code and deserializes the data. saveLastStopTime
 * then stores the time of the last route step, so the next request made with setOrderTimeParam
 * sends it back. requestOrderStateDirect is a shorter variant with fixed defaults that skips this
 * bookkeeping, and the public methods wrap these blocking calls in lambdas passed to f_2 and t_2.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import logging.ErrorReporter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.util.DateParser;

import p8.f_2;
import p8.t_2;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import app.order.OrderManager;

import app.order2.Order;

import network.DataProvider;

import route.AnimationStep;
import route.Destination;

import vtm.VtmGroupProvider;

import app.storage.OrderApi;

import settings.AppSettings;

import api.ApiClient;

import errors.ApiErrorCheck;

public class OrderStateLoader2 {

    private static OrderForStateResponse requestOrderState(String orderId, boolean orderFromHistory, boolean setOrderTimeParam, boolean isOrderStateLoad) throws IOException {
        if (TextUtils.isEmpty(orderId) || AppSettings.getInstance().getToken() != null) {
            return requestOrderStateNoErrors(orderId, orderFromHistory, setOrderTimeParam, isOrderStateLoad);
        } else {
            ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            // The exception message is a numeric code, here -1001. This matches the scheme below,
            // where -1000 marks a missing response and other values are the server's own code.
            throw new IOException(String.valueOf(-1001));
        }
    }

    private static OrderForStateResponse requestOrderStateNoErrors(String orderId, boolean orderFromHistory, boolean setOrderTimeParam, boolean isOrderStateLoad) throws IOException {
        String lastStopTime = null;
        // This is the time that saveLastStopTime stored in OrderManager after an earlier
        // successful response.
        if (setOrderTimeParam) {
            lastStopTime = OrderManager.getInstance().getOrderTimeText();
        }

        // Получим токен
        final String token = AppSettings.getInstance().getToken();

        // Taken before the parameters are built, so the duration stored after the call covers that
        // work as well as the network round trip.
        long startTimeRequest = System.currentTimeMillis();

        boolean getFullRoute = OrderManager.getInstance().isRouteVisible();
        boolean alwaysLive = false;
        Order orderLocal = OrderManager.getInstance().getCurrentOrder();
        // alwaysLive becomes true when the current order's state is in_queue, crew_assigned or
        // moving_to_source_address, or when OrderManager reports live location. With no current
        // order or a null state it stays false, even if live location is available.
        if (orderLocal != null && orderLocal.getState() != null) {
            if (orderLocal.getState().equals("in_queue") ||
                    orderLocal.getState().equals("crew_assigned") ||
                    orderLocal.getState().equals("moving_to_source_address") ||
                    OrderManager.getInstance().isLiveLocationAvailable()) {
                alwaysLive = true;
            }
        }

        // Спрашиваем текущую стоимость поездки, если она еще не получена
        boolean getOrderCost = !OrderManager.getInstance().hasOrderCost();

        // Builds a comma-separated list of the other live order ids to send with the request,
        // leaving out the order being asked for. The list's toString, e.g. "[12, 34, 56]", is
        // stripped of its brackets to "12, 34, 56".
        String orderIdsForLive = OrderApi.getLiveOrderIds().toString();
        orderIdsForLive = orderIdsForLive.replaceAll("[\\[\\]]", "");
        if (!orderIdsForLive.isEmpty()) {
            if (orderIdsForLive.contains(orderId)) {
                // The anchors require a start or comma before the id and a comma or end after it,
                // so id 3 never matches inside 34. For orderId 34 this removes ", 34", giving "12,
                // 56". Pattern.quote makes the id's characters match literally.
                orderIdsForLive = orderIdsForLive.replaceAll("(^|,\\s*)" + Pattern.quote(orderId) + "(?=,|$)", "");
            }
            // Removing the first id, e.g. 12, leaves ", 34, 56"; this cuts the leading comma.
            if (orderIdsForLive.startsWith(",")) {
                orderIdsForLive = orderIdsForLive.substring(1);
            }
            if (orderIdsForLive.endsWith(",")) {
                orderIdsForLive = orderIdsForLive.substring(0, orderIdsForLive.length() - 1);
            }
        }

        String groupId = VtmGroupProvider.getInstance().getVtmKey();

        // Выполним запрос на получения текущего состояния заказа
        final Response<JsonObject> response = ApiClient.getInstance()
            .getOrderState(token, orderId, orderFromHistory,
                    setOrderTimeParam ? lastStopTime : null,
                    getFullRoute,
                    alwaysLive,
                    isOrderStateLoad,
                    getOrderCost,
                    !orderIdsForLive.isEmpty() ? orderIdsForLive : null,
                    groupId
            );

        // The round-trip time in milliseconds becomes OrderManager's last update time.
        // mergeRouteQueues passes that value to scaleRouteSegments as lastStopTime. For example, a
        // 600 ms request with a 4-step queue adds 600 / 3 = 200 ms to each step whenever scaling
        // applies.
        long endTimeRequest = System.currentTimeMillis();
        OrderManager.getInstance().setLastUpdateTime(endTimeRequest - startTimeRequest);

        // Only a successful HTTP response with a body counts. Network availability is then
        // switched on, and the JSON "code" field decides between parsing "data" and failing.
        if (response != null && response.isSuccessful() && response.body() != null) {
            // Работаем с данными ответа
            DataProvider.getInstance().setNetworkEnabled(true);

            JsonObject responseBody = response.body();
            int code = responseBody.get("code").getAsInt();
            if (code == 0) {
                JsonObject jsonOrder = responseBody.get("data").getAsJsonObject();
                //преобразуем json в объект спомощью GSON
                final Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.STATIC,
                                Modifier.FINAL,
                                Modifier.TRANSIENT
                        )
                        .create();
                // This exclusion list replaces Gson's default, so final fields of
                // OrderForStateResponse are left unfilled along with static and transient ones.
                OrderForStateResponse orderStateInformation = gson.fromJson(jsonOrder, OrderForStateResponse.class);
                // Records the last route step's time before returning, for use by the next
                // request.
                return saveLastStopTime(orderStateInformation);
            } else {
                ErrorReporter.getInstance().log(OrderStateLoader2.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", code));
                // Codes that ApiErrorCheck.isApiError recognizes are thrown as ApiErrorCheck. Any
                // other nonzero code becomes an IOException whose message is that code.
                if (ApiErrorCheck.isApiError(code)) {
                    throw new ApiErrorCheck();
                } else {
                    throw new IOException(String.valueOf(code));
                }
            }
        } else {
            ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
            // -1000 covers a non-successful HTTP status, a null response and an empty body alike.
            throw new IOException(String.valueOf(-1000));
        }
    }

    /**
     * Sends the request with the history, time, live, order-state-load and cost flags all off and
     * no live ids or group, so only the full-route flag follows OrderManager. It neither times the
     * call nor saves the last stop time. Every nonzero code is thrown as an IOException carrying
     * that code, while the guard and empty-response branches throw an IOException with no message.
     */
    private static OrderForStateResponse requestOrderStateDirect(String orderId) throws IOException {
        if (TextUtils.isEmpty(orderId) || AppSettings.getInstance().getToken() != null) {
            String token = AppSettings.getInstance().getToken();
            boolean getFullRoute = OrderManager.getInstance().isRouteVisible();
            Response<JsonObject> response = ApiClient.getInstance().getOrderState(token, orderId, false, null, getFullRoute, false, false, false, null, null);

            if (response != null && response.isSuccessful() && response.body() != null) {
                // Работаем с данными ответа
                DataProvider.getInstance().setNetworkEnabled(true);

                JsonObject responseBody = response.body();
                int status = responseBody.get("code").getAsInt();
                if (status == 0) {
                    JsonObject jsonOrder = responseBody.get("data").getAsJsonObject();
                    //преобразуем json в объект спомощью GSON
                    final Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.STATIC,
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT
                            )
                            .create();
                    return gson.fromJson(jsonOrder, OrderForStateResponse.class);
                } else {
                    ErrorReporter.getInstance().log(OrderStateLoader2.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", status));
                    throw new IOException(String.valueOf(status));
                }
            } else {
                ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
                throw new IOException();
            }
        } else {
            ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException();
        }
    }

    /**
     * The order id is read once, when this is built, and every request made through it reuses that
     * id; with no current order it is "0". Each request sends the saved last-stop time and marks
     * itself as an order-state load.
     */
    public static f_2<OrderForStateResponse> createOrderStatePolling() {
        Order orderLocal = OrderManager.getInstance().getCurrentOrder();
        final String orderId = String.valueOf(orderLocal != null ? orderLocal.getOrderId() : 0L);
        return f_2.R(0L, 10000L, TimeUnit.MILLISECONDS)
            .V(tick -> requestOrderState(orderId, false, true, true));
    }

    /**
     * Asks by numeric id, without the history flag or the time parameter, but as an order-state
     * load.
     */
    public static t_2<OrderForStateResponse> getOrderStateSingleById(long id) {
        return t_2.o(() -> requestOrderState(String.valueOf(id), false, false, true));
    }

    /**
     * History lookups turn off both the time parameter and the order-state-load flag.
     */
    public static t_2<OrderForStateResponse> getOrderStateSingleFromHistory(String orderId) {
        return t_2.o(() -> requestOrderState(orderId, true, false, false));
    }

    public static t_2<OrderForStateResponse> getOrderStateSingleDirect(String orderId) {
        return t_2.o(() -> requestOrderStateDirect(orderId));
    }

    // Сохраняем время последней точки маршрута
    private static OrderForStateResponse saveLastStopTime(OrderForStateResponse orderStateInformation) {
        // If any piece is missing (destination, step list, an empty list or a null last step), the
        // saved time stays as it was and the response is returned unchanged.
        Destination destination = orderStateInformation.getDestination();
        if (destination == null) {
            return orderStateInformation;
        }
        List<AnimationStep> animationSteps = destination.getAnimationSteps();
        if (animationSteps == null || animationSteps.isEmpty()) {
            return orderStateInformation;
        }
        final AnimationStep lastStep = animationSteps.get(animationSteps.size() - 1);
        if (lastStep == null) {
            return orderStateInformation;
        }
        // The formatted time becomes OrderManager's order time text, which
        // requestOrderStateNoErrors sends on its next call with setOrderTimeParam.
        Date date = lastStep.getTime().getTime();
        OrderManager.getInstance().setOrderTimeText(DateParser.format(date));
        return orderStateInformation;
    }

}
