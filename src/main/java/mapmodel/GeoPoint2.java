package mapmodel;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.yandex.mapkit.geometry.Point;

import app.util.Coordinate;

import crew.Crew;

/**
 * A point on the map in degrees, as the server sends it ("lat", "lon"). 0,0 stands for no point:
 * a point is valid when neither coordinate is 0 and both are in range. Two points are equal when
 * both coordinates are exactly equal. The map stamps the pin's position with the time it was taken,
 * which is not sent.
 */
public class GeoPoint2 {
    // Two points closer than this in both coordinates (about a metre) are the same place
    private static final double SAME_PLACE_DEGREES = 0.00001;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    private transient long timestamp;

    public GeoPoint2() {
    }

    public GeoPoint2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint2(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public GeoPoint2(Coordinate point) {
        this(point.getLatitude(), point.getLongitude());
    }

    public GeoPoint2(Crew crew) {
        this(crew.getLatitude(), crew.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return latitude != 0 && longitude != 0 && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    public boolean hasCoordinates() {
        return isValid();
    }

    public boolean isSame(GeoPoint2 other) {
        return other != null && Math.abs(latitude - other.latitude) < SAME_PLACE_DEGREES
                && Math.abs(longitude - other.longitude) < SAME_PLACE_DEGREES;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    public Point toPoint() {
        return new Point(latitude, longitude);
    }

    public org.osmdroid.util.GeoPoint toOsmGeoPoint() {
        return new org.osmdroid.util.GeoPoint(latitude, longitude);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GeoPoint2
                && Double.compare(latitude, ((GeoPoint2) obj).latitude) == 0
                && Double.compare(longitude, ((GeoPoint2) obj).longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    /**
     * When the map's pin came to this point; 0 for other points.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
