package mapsettings;

import android.location.Location;

import app.address3.AddressBeforeCreating;
import app.order.OrderManager;
import app.order2.Order2;
import app.zones.CityZone;

import config.AppConfig;

import il.GeoPoint;

import location.LocationProvider;

import mapmodel.GeoPoint2;

import vtm.VtmGroupProvider;

/**
 * How the company wants its map: which map, where it opens, how far it zooms and what it shows,
 * from the server settings. A setting the server leaves out takes the default named here.
 */
public class MapSettings {
    private static final float DEFAULT_ZOOM = 16f;
    private static final int MIN_ZOOM = 3;
    private static final int MAX_ZOOM = 19;

    private static final MapSettings instance = new MapSettings();

    private boolean apiKeySet;

    public static MapSettings getInstance() {
        return instance;
    }

    /**
     * The maps the app can show. GOOGLE_SATELLITE is the Google map in its satellite view.
     */
    public enum MapType {
        GOOGLE, GOOGLE_SATELLITE, YANDEX, OSM, DOUBLE_GIS, DOUBLE_GIS_VECTOR, CUSTOM, NONE
    }

    private static String setting(String key) {
        return AppConfig.getInstance().getString(key);
    }

    private static boolean flag(String key, boolean defaultValue) {
        String value = setting(key);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    private static double number(String key, double defaultValue) {
        String value = setting(key);
        try {
            return value != null ? Double.parseDouble(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The "map_type" setting by constant name, any case; Google when unset or unknown.
     */
    public MapType getMapType() {
        String value = setting("map_type");
        if (value != null) {
            for (MapType type : MapType.values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
        }
        return MapType.GOOGLE;
    }

    public MapType getMapProvider() {
        return getMapType();
    }

    public double getDefaultLatitude() {
        return number("default_latitude", 0);
    }

    public double getDefaultLongitude() {
        return number("default_longitude", 0);
    }

    public GeoPoint getDefaultPoint() {
        return new GeoPoint(getDefaultLatitude(), getDefaultLongitude());
    }

    public float getDefaultZoom() {
        return (float) number("default_zoom", DEFAULT_ZOOM);
    }

    public float getResetZoom() {
        return getDefaultZoom();
    }

    public int getMinZoom() {
        return (int) number("min_zoom", MIN_ZOOM);
    }

    public int getMaxZoom() {
        return (int) number("max_zoom", MAX_ZOOM);
    }

    /**
     * True when the map keeps to getMinZoom and getMaxZoom instead of the map's own limits.
     */
    public boolean isZoomLimited() {
        return flag("zoom_limited", false);
    }

    public boolean isZoomRestricted() {
        return isZoomLimited();
    }

    public boolean isDistanceMatrixEnabled() {
        return flag("distance_matrix", false);
    }

    public boolean isExactBoundsEnabled() {
        return flag("exact_bounds", false);
    }

    public boolean isArrivalTimeShown(boolean defaultValue) {
        return flag("show_arrival_time", defaultValue);
    }

    public boolean shouldShowCrewDetails(boolean defaultValue) {
        return flag("show_crew_details", defaultValue);
    }

    /**
     * The draft's departure (the map's pin), or with wholeRoute each of its points, lies within the
     * current city's circle; a point without coordinates or a city without a circle is not outside.
     */
    public boolean isInTaxiRadius(boolean wholeRoute) {
        Order2 draft = OrderManager.getInstance().getDraft();
        CityZone city = VtmGroupProvider.getInstance().getCurrentZone();
        CityZone.CityCircle circle = city != null ? city.getCircle() : null;
        if (draft == null || circle == null || !circle.hasCoordinates()) {
            return true;
        }
        for (AddressBeforeCreating point : wholeRoute ? draft.getAddresses() : java.util.Collections.singletonList(draft.getDeparture())) {
            float[] distance = new float[1];
            if (point != null && point.hasCoordinates()) {
                Location.distanceBetween(point.getLatitude(), point.getLongitude(), circle.getLatitude(), circle.getLongitude(), distance);
            }
            if (distance[0] > circle.getRadius()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the map SDK has been given its key in this process.
     */
    public boolean isApiKeySet() {
        return apiKeySet;
    }

    public void setApiKeySet(boolean set) {
        apiKeySet = set;
    }

    /**
     * Where the user was last seen; null when unknown.
     */
    public GeoPoint2 getLastPosition() {
        Location location = LocationProvider.getInstance().getLastLocation();
        return location != null ? new GeoPoint2(location) : null;
    }

    /**
     * Where a map opens: the user's last position, else the company's default point.
     */
    public GeoPoint2 getInitialPosition() {
        GeoPoint2 last = getLastPosition();
        return last != null ? last : new GeoPoint2(getDefaultLatitude(), getDefaultLongitude());
    }

    /**
     * The custom map's tile URL template ({z}, {x}, {y}); null when unset.
     */
    public String getCustomTilesUrl() {
        return setting("custom_tiles_url");
    }
}
