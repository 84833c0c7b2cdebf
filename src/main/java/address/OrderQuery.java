package address;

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
}
