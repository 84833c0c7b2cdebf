/*
 * Holds one lazily created instance with three Retrofit services built by their factories. Each
 * call goes straight to the matching service method and returns its raw Response, and dataOf turns
 * such a response into its "data" object or an exception. Order, tariff, address, news and promo
 * calls go to the order service, device registration and the auth token go to the push service,
 * and getService exposes the payment gate.
 */
package api;

import com.google.gson.JsonObject;

import errors.ApiErrorCheck;

import java.io.IOException;

import paymentgate.PaymentGateApiFactory;

import pushapi.PushApiFactory;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentGateService;
import ru.zenrenix.taxophone.api.push.PushApiService;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import taxophoneapi.TaxophoneApiFactory;

/**
 * The app's client of its servers: the order server (getApi), the card payment gate (getService)
 * and the push service. Each call blocks and gives null when the server can't be reached.
 */
public class ApiClient {
    private static ApiClient instance;

    /**
     * Built once, when the single instance is created; getApi and getService create that instance
     * first if needed.
     */
    private final TaxophoneApiService api = new TaxophoneApiFactory().getApiService();
    public PaymentGateService paymentGate = new PaymentGateApiFactory().getService();
    private final PushApiService push = new PushApiFactory().getService();

    /**
     * Synchronized so two threads on first use cannot build two clients with two sets of services.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public static TaxophoneApiService getApi() {
        return getInstance().api;
    }

    public static PaymentGateService getService() {
        return getInstance().paymentGate;
    }

    /**
     * The answer's data when the server took the call (code 0); otherwise an ApiErrorCheck for a
     * token it refused, or an IOException with its description.
     */
    public static JsonObject dataOf(Response<JsonObject> response) throws IOException {
        // A missing response or body is treated as a failed call rather than an empty answer.
        if (response == null || response.body() == null) {
            throw new IOException("no answer from the server");
        }
        JsonObject body = response.body();
        // A body with no "code" counts as code 0, that is, success.
        int code = body.has("code") ? body.get("code").getAsInt() : 0;
        // This test runs first, so codes it flags raise ApiErrorCheck instead of the generic
        // IOException below.
        if (ApiErrorCheck.isApiError(code)) {
            throw new ApiErrorCheck();
        }
        if (code != 0) {
            // Example: when the check does not flag 5, {"code":5,"descr":"busy"} throws an
            // IOException saying "busy". Without "descr" the message is "code 5".
            throw new IOException(body.has("descr") ? body.get("descr").getAsString() : "code " + code);
        }
        // A missing "data", or one that is an array or a primitive, gives an empty object, so a
        // successful call never yields null here.
        return body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
    }

    /**
     * Like every call below, this returns the service's Response as is, in the form dataOf takes.
     */
    public Response<JsonObject> getServerTime() {
        return api.getServerTime();
    }

    public Response<JsonObject> getTariffs(String token) {
        return api.getTariffs(token);
    }

    public Response<JsonObject> sendClientOptions(String applicationToken, JsonObject options) {
        return api.sendClientOptions(applicationToken, options);
    }

    public Response<JsonObject> searchAddresses(boolean searchStreet, boolean searchPoint, boolean isContainsCity,
                                                String city, String street, String house, String point,
                                                boolean isSearchCity, boolean isSearchCityTm, boolean isSearchCity2Gis) {
        // The ten arguments are passed in the order the service declares them, so callers must
        // keep that order of flags and texts.
        return api.searchAddresses(searchStreet, searchPoint, isContainsCity, city, street, house, point,
                isSearchCity, isSearchCityTm, isSearchCity2Gis);
    }

    public Response<JsonObject> searchByLocation(JsonObject query) {
        return api.searchByLocation(query);
    }

    public Response<JsonObject> calculateCost(String token, JsonObject order) {
        return api.calculateCost(token, order);
    }

    public Response<JsonObject> createOrderRequest(String token, String guid, JsonObject order) {
        return api.createOrderRequest(token, guid, order);
    }

    public Response<JsonObject> getOrderState(String token, String orderId, boolean orderFromHistory, String lastStopTime,
                                              boolean getFullRoute, boolean alwaysLive, boolean isOrderStateLoad,
                                              boolean getOrderCost, String liveOrderIds, String groupId) {
        // These ten are also passed through unchanged and in order, including the liveOrderIds and
        // groupId texts.
        return api.getOrderState(token, orderId, orderFromHistory, lastStopTime, getFullRoute, alwaysLive,
                isOrderStateLoad, getOrderCost, liveOrderIds, groupId);
    }

    public Response<JsonObject> fetchOrderRoute(long orderId, String token, String vtmGroup) {
        return api.fetchOrderRoute(orderId, token, vtmGroup);
    }

    public Response<JsonObject> updateOrderParams(String token, JsonObject params) {
        return api.updateOrderParams(token, params);
    }

    public Response<JsonObject> cancelOrderRequest(String token, JsonObject orderId) {
        return api.cancelOrderRequest(token, orderId);
    }

    public Response<JsonObject> cancelOrderWithPenalty(String token, JsonObject params) {
        return api.cancelOrderWithPenalty(token, params);
    }

    public Response<JsonObject> notifyDriver(String token, JsonObject orderId) {
        return api.notifyDriver(token, orderId);
    }

    public Response<JsonObject> connectDriverRequest(String token, JsonObject orderId) {
        return api.connectDriverRequest(token, orderId);
    }

    public Response<JsonObject> getOrdersHistory(String token, boolean dateSort, String date, int page) {
        return api.getOrdersHistory(token, dateSort, date, page);
    }

    public Response<JsonObject> deleteOrderFromHistory(String token, JsonObject orderId) {
        return api.deleteOrderFromHistory(token, orderId);
    }

    public Response<JsonObject> getNews(String token) {
        return api.getNews(token);
    }

    public Response<JsonObject> markNewsRead(String token, JsonObject newsId) {
        return api.markNewsRead(token, newsId);
    }

    public Response<JsonObject> deleteNews(String token, JsonObject newsId) {
        return api.deleteNews(token, newsId);
    }

    public Response<JsonObject> getPromoCode(String token) {
        return api.getPromoCode(token);
    }

    public Response<JsonObject> acceptPrivacyPolicy(String token) {
        return api.acceptPrivacyPolicy(token);
    }

    /**
     * The three device calls go to the push service, not the order server.
     */
    public Response<JsonObject> registerDevice(JsonObject device) {
        return push.registerDevice(device);
    }

    public Response<JsonObject> sendAuthToken(String authToken) {
        return push.sendAuthToken(authToken);
    }

    public Response<JsonObject> unregisterDevice(JsonObject device) {
        return push.unregisterDevice(device);
    }

    /**
     * The company's order server answers address searches itself, whatever the address provider.
     */
    public boolean isEnabled() {
        // Read from AppConfig's "address_search_enabled" flag on each call, not asked of the
        // server.
        return config.AppConfig.getInstance().getBoolean("address_search_enabled");
    }
}
