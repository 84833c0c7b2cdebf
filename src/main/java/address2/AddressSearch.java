/*
 * Fetches addresses near a coordinate from the backend and turns the JSON reply into saved-address
 * entries. searchAddresses takes the position from the query, requestAddresses builds a JSON body
 * with the radius, coordinates and three provider flags and sends it through the shared ApiClient,
 * and parseAddresses walks data.addresses into AddressItem entries tagged with the TAXI_MASTER
 * provider.
 */
package address2;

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

public class AddressSearch {
    public static ArrayList<SavedAddress> searchAddresses(OrderQuery query, double radius, boolean isSearchCity, boolean isSearchCityTm, boolean isSearchCity2Gis) {
        // Coordinates go through String.valueOf here and back through Float.valueOf in
        // requestAddresses, so they are sent at float precision of about seven significant digits.
        return parseAddresses(requestAddresses(radius, String.valueOf(query.getLatitude()), String.valueOf(query.getLongitude()), isSearchCity, isSearchCityTm, isSearchCity2Gis));
    }

    private static JsonObject requestAddresses(double radius, String latitude, String longitude, boolean isSearchCity, boolean isSearchCityTm, boolean isSearchCity2Gis) {
        JsonObject query = new JsonObject();
        query.addProperty("radius", radius);
        query.addProperty("lat", Float.valueOf(latitude));
        query.addProperty("lon", Float.valueOf(longitude));
        query.addProperty("search_in_google", isSearchCity);
        query.addProperty("search_in_tm", isSearchCityTm);
        query.addProperty("search_in_2gis", isSearchCity2Gis);

        Response<JsonObject> response = ApiClient.getInstance().searchByLocation(query);

        // A missing reply or body is logged and passed on as null; parseAddresses then fails on it
        // inside its try block and returns an empty list.
        if (response == null || response.body() == null) {
            ErrorReporter.getInstance().logError(AddressSearch.class, "TAXI_MASTER", "response или response.body null");
            return null;
        }

        return response.body();
    }

    /**
     * The result is never null: early exits and caught failures all return the list built so far.
     */
    static ArrayList<SavedAddress> parseAddresses(JsonObject resp) {
        ArrayList<SavedAddress> r = new ArrayList<>();

        AddressItem addressItem;

        // One try block covers the whole loop, so a single bad element (missing key, non-object
        // entry) stops parsing and keeps only the entries added before it.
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

                // Every one of these seven keys is required; a missing key makes get return null
                // and the chained call throws.
                String city = ao.get("city").getAsString();
                String street = ao.get("street").getAsString();
                String house = ao.get("house").getAsString();
                String point = ao.get("point").getAsString();
                String kindStr = ao.get("kind").getAsString();
                double latitude = ao.get("lat").getAsDouble();
                double longitude = ao.get("lon").getAsDouble();

                // A kind other than point, house or street leaves the kind null but the entry is
                // still added.
                SavedAddress.AddressKind addressKind = null;
                if (kindStr != null) {
                    switch (kindStr) {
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
                }

                OrderQuery location = new OrderQuery(latitude, longitude);
                // AddressItem takes street, house, city in that order, which differs from the
                // order the fields are read above.
                addressItem = new AddressItem(street, house, city, point, location, addressKind, AddressSource.ProviderType.TAXI_MASTER);

                r.add(addressItem);
            }
        } catch (Exception ex) {
            ErrorReporter.getInstance().logException(ex);
        }

        return r;
    }
}
