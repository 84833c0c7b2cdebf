package xf;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import allalin.AllaLinApiProvider;
import logging.ErrorReporter;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;
import search.AddressSource;
import wf.AddressApi;
import yf.SavedAddress;

/**
 * The third provider's search (AllaLinApiService.search) near a point; an empty list when it can't
 * be reached.
 */
public class StreetSource {
    private static final int PAGE_SIZE = 20;

    /**
     * Near the device's coordinates ("lon,lat"), or near the location string when the device has
     * none ("0.0,0.0").
     */
    public static ArrayList<SavedAddress> search(String text, String rawCoordinates, String locationString) {
        AllaLinApiService service = new AllaLinApiProvider().getApiService();
        try {
            if (service != null) {
                String point = "0.0,0.0".equals(rawCoordinates) ? locationString : rawCoordinates;
                Response<JsonObject> response = service.search(text, point, PAGE_SIZE).execute();
                if (response.isSuccessful() && response.body() != null) {
                    return AddressApi.parse(response.body(), AddressSource.ProviderType.DOUBLE_GIS);
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
        return new ArrayList<>();
    }
}
