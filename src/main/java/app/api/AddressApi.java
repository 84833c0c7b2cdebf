package app.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import api.ApiClient;

import app.city.CityInfo;

import retrofit2.Response;

/**
 * The order server's answers about cancelling an order: the reasons a client can give, and the
 * penalty cancelling an order costs now.
 */
public class AddressApi {

    private static JsonObject data(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null ? response.body() : null;
        if (body == null || body.get("code").getAsInt() != 0) {
            throw new IOException(body != null ? body.get("code").getAsString() : null);
        }
        return body.getAsJsonObject("data");
    }

    /**
     * The penalty for cancelling the order now; 0 while none is due.
     */
    public static Double getPrice(String token, String orderId, String vtmName) throws IOException {
        return data(ApiClient.getApi().getCancelPenalty(token, Long.parseLong(orderId))).get("sum").getAsDouble();
    }

    public static List<CityInfo> getAddresses(String token) throws IOException {
        return new Gson().fromJson(data(ApiClient.getApi().getCancelReasons(token)).get("reasons"),
                new TypeToken<List<CityInfo>>() {
                }.getType());
    }
}
