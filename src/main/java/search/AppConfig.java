package search;

import android.location.Location;

import application.ApplicationProvider;
import location.LocationProvider;
import preferences.AppPreferences;
import ru.zenrenix.taxophone.TaxophoneApplication;
import vtm.VtmGroupProvider;

/**
 * What the address search needs to know about the device, the user's place and the company.
 */
public class AppConfig {

    public static boolean isGpsEnabled() {
        return AppPreferences.getInstance().isLocationEnabled();
    }

    /**
     * The user's place, else the company's default map position.
     */
    public static double getLatitude() {
        Location location = LocationProvider.getInstance().getLastLocation();
        return location != null ? location.getLatitude() : LocationProvider.getInstance().getDefaultPosition().getLatitude();
    }

    public static double getLongitude() {
        Location location = LocationProvider.getInstance().getLastLocation();
        return location != null ? location.getLongitude() : LocationProvider.getInstance().getDefaultPosition().getLongitude();
    }

    /**
     * The user's place as the device gave it; 0 when unknown.
     */
    public static double getRawLatitude() {
        Location location = LocationProvider.getInstance().getLastLocation();
        return location != null ? location.getLatitude() : 0;
    }

    public static double getRawLongitude() {
        Location location = LocationProvider.getInstance().getLastLocation();
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * The id of the city the user is in; null when none is known.
     */
    public static String getCityKey() {
        app.zones.CityZone zone = VtmGroupProvider.getInstance().getCityZone();
        return zone != null ? String.valueOf(zone.getZoneId()) : null;
    }

    public static int getAppVersion() {
        try {
            TaxophoneApplication app = TaxophoneApplication.instance();
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getDeviceId() {
        return ApplicationProvider.getInstance().getDeviceId();
    }

    /**
     * The company searches addresses on its own server.
     */
    public static boolean isAddressSearchEnabled() {
        return config.AppConfig.getInstance().getBoolean("address_search_enabled");
    }

    /**
     * How many addresses a text search asks for: the "search_results_count" setting, else 30.
     */
    public static int getResultsCount() {
        int count = config.AppConfig.getInstance().getInt("search_results_count");
        return count > 0 ? count : 30;
    }

    /**
     * The searches keep to the company's cities.
     */
    public static boolean isCityFilterEnabled() {
        return config.AppConfig.getInstance().getBoolean("search_city_filter");
    }

    /**
     * The region a keyless geocoder search keeps to: the user's city.
     */
    public static String getSearchRegion() {
        return getCityKey();
    }

    public static String getSearchLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }
}
