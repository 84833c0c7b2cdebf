package wf;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Locale;

import address.AddressItem;
import address.OrderQuery;
import logging.ErrorReporter;
import retrofit2.Response;
import search.AddressSource;
import tmgeoservice.TmGeoserviceApiFactory;
import yf.SavedAddress;

/**
 * The geocoder's address search near a point (TMGeoserviceApiService.search). It gives null when
 * the geocoder can't be reached, so the caller falls back to another search.
 */
public class AddressApi {

    /**
     * The text is searched in the city when one is given. The city ids, the four search flags, the
     * provider id and the house flag are the geocoder's own narrowing; the search route takes the
     * text, the point and the limit.
     */
    public static ArrayList<SavedAddress> search(String text, String city, String cityIds, boolean streets, boolean houses,
                                                 boolean points, boolean exact, int limit, double latitude, double longitude,
                                                 String providerId, boolean houseRequired, String method) {
        try {
            Response<JsonObject> response = new TmGeoserviceApiFactory().getService()
                    .search(method, TextUtils.isEmpty(city) ? text : text + ", " + city, latitude, longitude, limit);
            return response.isSuccessful() && response.body() != null
                    ? parse(response.body(), AddressSource.ProviderType.TM_GEO_SERVICE) : null;
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            return null;
        }
    }

    /**
     * A geocoder's answer {"addresses": [{city, street, house, point, kind, lat, lon}]} as found
     * addresses of the provider.
     */
    public static ArrayList<SavedAddress> parse(JsonObject body, AddressSource.ProviderType provider) {
        ArrayList<SavedAddress> addresses = new ArrayList<>();
        if (body.has("addresses")) {
            for (JsonElement element : body.getAsJsonArray("addresses")) {
                JsonObject a = element.getAsJsonObject();
                addresses.add(new AddressItem(a.get("street").getAsString(), a.get("house").getAsString(),
                        a.get("city").getAsString(), a.get("point").getAsString(),
                        new OrderQuery(a.get("lat").getAsDouble(), a.get("lon").getAsDouble()),
                        SavedAddress.AddressKind.valueOf(a.get("kind").getAsString().toUpperCase(Locale.ROOT)), provider));
            }
        }
        return addresses;
    }
}
