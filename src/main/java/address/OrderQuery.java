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
     * A query made now around a map point; its time tells a late answer from the latest one.
     */
    public OrderQuery(GeoPoint2 point) {
        this(point.getLatitude(), point.getLongitude());
        this.requestTime = System.currentTimeMillis();
    }

    public long getRequestTime() {
        return requestTime;
    }
}
