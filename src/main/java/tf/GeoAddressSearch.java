package tf;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import app.service.ServiceState;
import logging.ErrorReporter;
import retrofit2.Response;
import search.AddressSource;
import wf.AddressApi;
import yandex.YandexApiFactory;
import yf.SavedAddress;

/**
 * The map provider's geocoder search (YandexApiService.geocode) near the user's place; an empty
 * list when it can't be reached.
 */
public class GeoAddressSearch {

    /**
     * The region, language, locale and keys are the geocoder's own parameters; its search route
     * takes the text, the point and how many results to give.
     */
    public static ArrayList<SavedAddress> search(String query, String region, String limit, String language,
                                                 String locale, String apiKey, String mapKey) {
        try {
            Response<JsonObject> response = new YandexApiFactory().getService()
                    .geocode(query, ServiceState.getInstance().getLocationString(), Integer.parseInt(limit));
            if (response.isSuccessful() && response.body() != null) {
                return AddressApi.parse(response.body(), AddressSource.ProviderType.YANDEX);
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
        return new ArrayList<>();
    }
}
