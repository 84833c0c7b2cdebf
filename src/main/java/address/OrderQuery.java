package address;

import mapmodel.GeoPoint2;

/**
 * A point that addresses are searched around.
 */
public class OrderQuery {
    private final double latitude;
    private final double longitude;

    public OrderQuery(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    private long requestTime;

    /**
     * A query around a map point, timed as the point is (the pin move it answers), so a late
     * answer can be told from the latest one.
     */
    public OrderQuery(GeoPoint2 point) {
        this(point.getLatitude(), point.getLongitude());
        this.requestTime = point.getTimestamp();
    }

    public long getRequestTime() {
        return requestTime;
    }
}
