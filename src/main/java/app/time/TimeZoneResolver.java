/*
 * Works out the time zone for an order, an order state, an address request, a stored bundle or the
 * draft's departure. It sends the coordinates of the first point to the geocoder and turns the
 * JSON reply into a PriceInfo. Each resolver returns TimeProvider's current zone when its input or
 * first address is missing, and PriceInfo.DEFAULT when that address has no coordinates. An empty
 * geocoder reply also ends in TimeProvider's zone, through parseZone. The methods ending in Async
 * hand these lookups to t_2.o, while fetchServerTime reads the server clock from the API on its
 * own.
 */
package app.time;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import preferences.AppPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import time.TimeProvider;

import p8.t_2;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import app.order.OrderManager;

import app.address3.AddressBeforeCreating;
import app.address3.AddressData;

import app.order2.Order;
import app.order2.Order2;

import request.AddressRequest;

import api.ApiClient;

import geocoder.GeocoderClient;

import logging.ErrorReporter;

import ni.PriceInfo;

/**
 * Вспомогательный класс для определения таймзоны
 */
public class TimeZoneResolver {

    /**
     * Returns the draft's departure only if it has coordinates. A missing draft, a missing
     * departure or a departure without coordinates gives null, and resolveZoneFromLocation then
     * falls back to TimeProvider's zone.
     */
    private static AddressBeforeCreating getCurrentGeoLocation() {
        Order2 draft = OrderManager.getInstance().getDraft();
        if (draft == null) {
            return null;
        }

        AddressBeforeCreating location = draft.getDeparture();
        if (location != null && location.hasCoordinates()) {
            return location;
        }

        return null;
    }

    public static t_2<PriceInfo> getTimeZoneAsync(AddressRequest addressRequest) {
        // The lookup is wrapped in a lambda passed to t_2.o instead of being run here.
        return t_2.o(() -> zoneFromRequestSafe(addressRequest));
    }

    public static int getServerOffset() {
        // Reads the integer stored under server_time_zone in AppConfig.
        return ServerTimeZoneHelper.getServerTimeZoneOffset();
    }

    /**
     * Определить часовой пояс по геопозиции черновика заказа.
     */
    private static PriceInfo resolveZoneFromLocation() {
        AddressBeforeCreating pos = getCurrentGeoLocation();
        if (pos == null) {
            return TimeProvider.getInstance().getTimeZone();
        }

        if (pos.hasCoordinates()) {
            // fetchTimezoneJson returns null for a missing response or body, and parseZone turns
            // that null into TimeProvider's zone.
            JsonObject json = fetchTimezoneJson(pos.getLatitude(), pos.getLongitude());
            return parseZone(json);
        }

        return PriceInfo.DEFAULT;
    }

    public static PriceInfo zoneFromBundle(OrderBundle orderBundle) {
        if (orderBundle == null) {
            return TimeProvider.getInstance().getTimeZone();
        }

        List<AddressData> addresses = orderBundle.getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            return TimeProvider.getInstance().getTimeZone();
        }

        // Only the first address decides the zone, so a route whose later stops lie in another
        // zone still takes the first stop's zone.
        AddressData from = addresses.get(0);
        if (from == null) {
            return TimeProvider.getInstance().getTimeZone();
        }

        if (from.hasCoordinates()) {
            JsonObject json = fetchTimezoneJson(from.getLatitude(), from.getLongitude());
            // parseZone can return null if the reply's fields cannot be read, so callers must
            // handle a null zone.
            return parseZone(json);
        }

        return PriceInfo.DEFAULT;
    }

    public static PriceInfo zoneFromOrderState(OrderForStateResponse orderForState) {
        if (orderForState == null) {
            return TimeProvider.getInstance().getTimeZone();
        }

        AddressData from = orderForState.getFromAddress();
        if (from == null) {
            return TimeProvider.getInstance().getTimeZone();
        }

        if (from.hasCoordinates()) {
            JsonObject json = fetchTimezoneJson(from.getLatitude(), from.getLongitude());
            return parseZone(json);
        }

        return PriceInfo.DEFAULT;
    }

    public static PriceInfo zoneFromOrder(Order order) {
        if (order == null) {
            return TimeProvider.getInstance().getTimeZone();
        }

        // The first route point decides the zone, as in the other resolvers.
        AddressData from = order.getFirstRoutePoint();
        if (from == null) {
            return TimeProvider.getInstance().getTimeZone();
        }

        if (from.hasCoordinates()) {
            JsonObject json = fetchTimezoneJson(from.getLatitude(), from.getLongitude());
            return parseZone(json);
        }

        return PriceInfo.DEFAULT;
    }

    private static PriceInfo zoneFromRequest(AddressRequest addressRequest) {
        if (addressRequest == null) {
            return TimeProvider.getInstance().getTimeZone();
        }

        AddressData from = addressRequest.getAddress();
        if (from == null) {
            return TimeProvider.getInstance().getTimeZone();
        }

        if (from.hasCoordinates()) {
            JsonObject json = fetchTimezoneJson(from.getLatitude(), from.getLongitude());
            return parseZone(json);
        }

        return PriceInfo.DEFAULT;
    }

    private static PriceInfo zoneFromRequestSafe(AddressRequest addressRequest) throws Exception {
        return zoneFromRequest(addressRequest);
    }

    private static PriceInfo zoneFromBundleSafe(OrderBundle orderBundle) throws Exception {
        return zoneFromBundle(orderBundle);
    }

    private static PriceInfo zoneFromOrderSafe(Order order) throws Exception {
        return zoneFromOrder(order);
    }

    public static t_2<PriceInfo> currentZoneAsync() {
        return t_2.o(TimeZoneResolver::resolveZoneFromLocation);
    }

    public static t_2<PriceInfo> bundleZoneAsync() {
        // The bundle is read from preferences when this method is called, not when the lambda
        // runs, so replacing the stored bundle afterwards does not change which bundle is
        // resolved.
        OrderBundle bundle = AppPreferences.getInstance().getOrderBundle();
        return t_2.o(() -> zoneFromBundleSafe(bundle));
    }

    public static t_2<PriceInfo> orderZoneAsync() {
        // The current order is captured here in the same way, at call time.
        Order order = OrderManager.getInstance().getCurrentOrder();
        return t_2.o(() -> zoneFromOrderSafe(order));
    }

    /**
     * Returns a parsed time only for a successful HTTP reply whose JSON code is 0. A null or
     * failed response, a null body, a non-zero code or a logged parse error all end in
     * TimeUnavailableException.
     */
    public static Date fetchServerTime() throws TimeProvider.TimeUnavailableException {
        Response<JsonObject> response = ApiClient.getInstance().getServerTime();
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    throw new TimeProvider.TimeUnavailableException();
                }

                if (jsonObject.get("code").getAsInt() == 0) {
                    String timeStr = jsonObject.get("data").getAsJsonObject().get("server_time").getAsString();
                    // server_time carries no zone, so the pattern is parsed in the device's
                    // default zone.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    Date result = format.parse(timeStr);
                    return (result != null) ? result : new Date();
                }
            }
            catch (JsonParseException | IllegalStateException | ParseException e) {
                // After logging, control falls through to the throw below instead of returning a
                // value.
                ErrorReporter.getInstance().logException(e);
            }
        }

        throw new TimeProvider.TimeUnavailableException();
    }

    /**
     * A null response or body is logged under the geocoder_api tag and returned as null, which
     * leaves the fallback decision to parseZone.
     */
    private static JsonObject fetchTimezoneJson(double latitude, double longitude) {
        Response<JsonObject> response = GeocoderClient.getInstance().getTimeZone(latitude, longitude);
        if ((response != null) && (response.body() != null)) {
            return response.body();
        }

        ErrorReporter.getInstance().logError(TimeZoneResolver.class, "geocoder_api", "response или response.body = null");
        return null;
    }

    /**
     * Builds a PriceInfo from the timezone name and the utc_offset value. A null input gives
     * TimeProvider's zone, an absent field keeps its initial value, and a field that cannot be
     * read as a string or int is logged and gives null.
     */
    private static PriceInfo parseZone(JsonObject timezone) {
        try {
            if (timezone == null) {
                return TimeProvider.getInstance().getTimeZone();
            }

            String zoneName = "";
            int zoneOffset = 0;
            if (timezone.get("timezone") != null) {
                zoneName = timezone.get("timezone").getAsString();
            }
            if (timezone.get("utc_offset") != null) {
                zoneOffset = timezone.get("utc_offset").getAsInt();
            }

            return new PriceInfo(zoneName, zoneOffset);
        }
        catch (Exception e) {
            ErrorReporter.getInstance().logException(e);
            return null;
        }
    }
}
