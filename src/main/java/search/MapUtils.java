package search;

import com.google.android.gms.maps.model.LatLng;

import location.CityDetector;
import mapsettings.MapSettings;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The map and geocoder keys and the company's service area.
 */
public class MapUtils {

    /**
     * The address service's key, as the company's settings give it.
     */
    public static String getApiKey() {
        return config.AppConfig.getInstance().getString("geo_api_key");
    }

    /**
     * The key of the map the company shows; null for maps that need none.
     */
    public static String getMapKey() {
        switch (MapSettings.getInstance().getMapType()) {
            case YANDEX:
                return TaxophoneApplication.instance().getString(R.string.yandex_map_key);
            case DOUBLE_GIS:
            case DOUBLE_GIS_VECTOR:
                return TaxophoneApplication.instance().getString(R.string.double_gis_map_api_key);
            default:
                return null;
        }
    }

    /**
     * The point lies in a city of one of the known companies (the pin there is looked up, and
     * another company's city offers that company: BaseMapView's onCityZoneDetected).
     */
    public static boolean isInServiceArea(LatLng point) {
        return point != null && CityDetector.getInstance().findCity(point.latitude, point.longitude, false) != null;
    }
}
