/*
 * Performs two order-history network calls through ApiClient: fetching one page of orders and
 * deleting one order. Both read a JSON envelope whose integer code must be 0 for success, and
 * signal server-side failure with IOException. fetchOrders also requires AppSettings to report an
 * authorized session before any request is sent.
 */
package app.history;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateLoader2;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import settings.AppSettings;

import api.ApiClient;

import logging.ErrorReporter;

public class OrderHistoryRequests {

    public static List<OrdersHistoryItem> fetchOrders(String clientToken, boolean dateSort, String date, int currentPage)
            throws JsonParseException, IllegalStateException, IOException {
        // Checked first, so no request is sent without authorization.
        if (!AppSettings.getInstance().isAuthorized()) {
            throw new IOException("Для выполнения запроса необходима авторизация");
        }

        Response<JsonObject> response = ApiClient.getInstance().getOrdersHistory(clientToken, dateSort, date, currentPage);

        JsonObject jsonObject;
        // A null response, a non-success status and a null body all end in the same IOException,
        // which has no message.
        if (response != null && response.isSuccessful()) {
            jsonObject = response.body();
        } else {
            throw new IOException();
        }

        if (jsonObject == null) {
            throw new IOException();
        }

        // If the code key is missing, get returns null and this line throws NullPointerException
        // rather than IOException.
        int code = jsonObject.get("code").getAsInt();
        if (code != 0) {
            throw new IOException();
        }

        // Парсинг заказов.
        JsonArray array = jsonObject.get("data").getAsJsonObject().get("orders").getAsJsonArray();

        // Replacing Gson's default exclusions keeps static and transient fields skipped and skips
        // final fields as well, so final fields of OrdersHistoryItem are never filled from the
        // JSON.
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        // The anonymous TypeToken subclass keeps the generic ArrayList<OrdersHistoryItem> type,
        // which Gson needs to build items of that class rather than plain maps.
        Type parsedType = new TypeToken<ArrayList<OrdersHistoryItem>>() {
        }.getType();

        return gson.fromJson(array, parsedType);
    }

    private static JsonObject buildDeleteBody(OrdersHistoryItem orderItem) {
        try {
            JsonObject body = new JsonObject();
            // A null item gives an empty body, not null.
            if (orderItem == null) return body;

            // Ids of zero or below are left out, so the body may carry no order_id at all.
            if (orderItem.getOrderId() > 0) {
                body.addProperty("order_id", orderItem.getOrderId());
            }
            return body;
        } catch (JsonSyntaxException ex) {
            ErrorReporter.getInstance().logException(ex);
        }

        // Reached only when the try block throws JsonSyntaxException, after the exception is
        // logged.
        return null;
    }

    public static void deleteOrder(String token, OrdersHistoryItem orderItem) throws IOException {
        JsonObject bodyParams = buildDeleteBody(orderItem);

        Response<JsonObject> response;
        // Without a non-empty token no request is made; the failure is logged and the final
        // IOException is thrown.
        if ((token != null && !token.isEmpty())) {

            response = ApiClient.getInstance().deleteOrderFromHistory(token, bodyParams);

            if ((response != null && response.body() != null)) {

                JsonObject jsonObject;
                int code;

                jsonObject = response.body();

                try {
                    code = jsonObject.get("code").getAsInt();
                    // Only code 0 returns. Any other code falls through to the IOException at the
                    // end.
                    switch (code) {
                        case 0:
                            return;
                        default:
                            break;
                    }
                } catch (JsonParseException | IllegalStateException ex) {
                    // A code that cannot be read as an int is logged here and then also ends in
                    // the final IOException.
                    ErrorReporter.getInstance().logException(ex);
                }
            } else {
                // Passes OrderStateLoader2.class together with the message, for both this failure
                // and the missing-token one.
                ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
            }
        } else {
            ErrorReporter.getInstance().log(OrderStateLoader2.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
        }

        throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
    }

}
