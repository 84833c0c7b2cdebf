package geocoder;

import com.google.gson.JsonObject;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

import tmgeoservice.TmGeoserviceApiFactory;

/**
 * The app's client of the geocoder. Each call blocks and gives null when it can't be reached.
 */
public class GeocoderClient {
    private static GeocoderClient instance;

    private final TMGeoserviceApiService service = new TmGeoserviceApiFactory().getService();

    public static synchronized GeocoderClient getInstance() {
        if (instance == null) {
            instance = new GeocoderClient();
        }
        return instance;
    }

    /** {"timezone": name, "utc_offset": seconds} of the point. */
    public Response<JsonObject> getTimeZone(double latitude, double longitude) {
        return service.getTimeZone(latitude, longitude);
    }
}
