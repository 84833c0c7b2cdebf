/*
 * Finds the midpoint between two coordinates along the sphere, not by averaging latitude and
 * longitude, as a GeoPoint2 or as an android Location.
 */
package route;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import mapmodel.GeoPoint2;

/**
 * Points along a route.
 */
public final class RouteUtils {
    private RouteUtils() {
    }

    /**
     * The point halfway along the great circle between the two points.
     */
    public static GeoPoint2 getMidpoint(double latitude1, double longitude1, double latitude2, double longitude2) {
        // Fraction 0.5 of the great-circle path: (0, 0) and (0, 90) give (0, 45).
        LatLng midpoint = SphericalUtil.interpolate(new LatLng(latitude1, longitude1),
                new LatLng(latitude2, longitude2), 0.5);
        return new GeoPoint2(midpoint.latitude, midpoint.longitude);
    }

    /**
     * The same midpoint as a Location; only latitude and longitude are set on it.
     */
    public static Location getMidpointLocation(double latitude1, double longitude1, double latitude2,
            double longitude2) {
        GeoPoint2 midpoint = getMidpoint(latitude1, longitude1, latitude2, longitude2);
        Location location = new Location("");
        location.setLatitude(midpoint.getLatitude());
        location.setLongitude(midpoint.getLongitude());
        return location;
    }
}
