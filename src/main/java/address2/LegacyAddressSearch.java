/*
 * Runs the text-based address search: searchLegacyAddresses sends city, street, house and point
 * through ApiClient.searchAddresses and parses data.addresses from the reply into AddressItem
 * entries tagged TAXI_MASTER. The parser accepts a null reply and decides per entry which fields
 * to read from its kind, so entries with an absent or unknown kind still appear with empty strings
 * and no location. A failure reading lat or lon is logged and the entry is kept with a null
 * location.
 */
package address2;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import search.AddressSource;
import api.ApiClient;
import logging.ErrorReporter;
import address.AddressItem;
import address.OrderQuery;
import yf.SavedAddress;

public class LegacyAddressSearch {

    /**
     * Parameters start with city here, while searchLegacyAddresses takes street first; callers
     * must keep the order straight.
     */
    private static JsonObject requestLegacyAddresses(String city, String street, String house, String point, boolean isSearchCity, boolean isSearchCityTm, boolean isContainsCity, boolean isSearchCity2Gis) {
        ApiClient apiClient = ApiClient.getInstance();

        String s = city;
        // When the city is not sent separately, the street is folded into the city string: city
        // "Kazan" with street "Lenina" becomes city "Kazan Lenina" and street null; an empty
        // street leaves the city unchanged.
        if (!isContainsCity) {
            // Улица передаётся одной строкой вместе с городом
            s += TextUtils.isEmpty(street) ? ("") : (" " + street);
            city = s;
            street = null;
        }

        Response<JsonObject> response = apiClient.searchAddresses(true, true, isContainsCity, city, street, house, point, isSearchCity, isSearchCityTm, isSearchCity2Gis);

        if (response == null || response.body() == null) {
            ErrorReporter.getInstance().logError(LegacyAddressSearch.class, "TAXI_MASTER", "response или response.body null");
            return null;
        }

        return response.body();
    }

    static ArrayList<SavedAddress> parseLegacyAddresses(JsonObject resp) {
        ArrayList<SavedAddress> r = new ArrayList<>();
        // A null reply from a failed request yields an empty list rather than an exception.
        if (resp == null) {
            return r;
        }

        AddressItem addressItem;

        try {
            JsonObject data = resp.getAsJsonObject("data");
            if (data == null) {
                return r;
            }

            JsonArray address = data.getAsJsonArray("addresses");
            if (address == null) {
                return r;
            }

            for (JsonElement e : address) {
                JsonObject ao = (JsonObject) e;

                // Empty-string defaults let an entry without a recognised kind still build an
                // AddressItem.
                String city = "";
                String street = "";
                String house = "";
                String point = "";
                double latitude;
                double longitude;

                SavedAddress.AddressKind addressKind = null;
                OrderQuery location = null;

                // A missing kind key skips all field reads, so the entry is added with empty text,
                // a null kind and a null location.
                JsonElement kindJsonElement = ao.get("kind");
                if (kindJsonElement != null) {
                    String kind = kindJsonElement.getAsString();
                    if (kind != null) {
                        switch (kind) {
                            case "point":
                                addressKind = SavedAddress.AddressKind.POINT;
                                break;
                            case "house":
                                addressKind = SavedAddress.AddressKind.HOUSE;
                                break;
                            case "street":
                                addressKind = SavedAddress.AddressKind.STREET;
                                break;
                        }

                        // Point entries read all four text fields; street and house entries skip
                        // point, so it stays an empty string.
                        if (kind.equals("point")) {
                            city = ao.get("city").getAsString();
                            street = ao.get("street").getAsString();
                            house = ao.get("house").getAsString();
                            point = ao.get("point").getAsString();
                            // This inner try makes coordinates optional: a bad lat or lon only
                            // loses the location, while a missing text field above reaches the
                            // outer catch and ends the loop.
                            try {
                                latitude = ao.get("lat").getAsDouble();
                                longitude = ao.get("lon").getAsDouble();
                                location = new OrderQuery(latitude, longitude);
                            } catch (Exception ex) {
                                ErrorReporter.getInstance().logException(ex);
                            }
                        } else if (kind.equals("street") || kind.equals("house")) {
                            city = ao.get("city").getAsString();
                            street = ao.get("street").getAsString();
                            house = ao.get("house").getAsString();
                            try {
                                latitude = ao.get("lat").getAsDouble();
                                longitude = ao.get("lon").getAsDouble();
                                location = new OrderQuery(latitude, longitude);
                            } catch (Exception ex) {
                                ErrorReporter.getInstance().logException(ex);
                            }
                        }
                    }
                }

                addressItem = new AddressItem(street, house, city, point, location, addressKind, AddressSource.ProviderType.TAXI_MASTER);

                r.add(addressItem);
            }
        } catch (Exception ex) {
            ErrorReporter.getInstance().logException(ex);
        }

        return r;
    }

    public static ArrayList<SavedAddress> searchLegacyAddresses(String street, String house, String city, String point, boolean isSearchCity, boolean isSearchCityTm, boolean isContainsCity, boolean isSearchCity2Gis) {
        JsonObject legacy = requestLegacyAddresses(city, street, house, point, isSearchCity, isSearchCityTm, isContainsCity, isSearchCity2Gis);
        return parseLegacyAddresses(legacy);
    }
}
