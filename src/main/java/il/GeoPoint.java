package il;

/**
 * A latitude and longitude in degrees. Two points are equal when both coordinates are exactly equal.
 */
public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GeoPoint
                && Double.compare(latitude, ((GeoPoint) obj).latitude) == 0
                && Double.compare(longitude, ((GeoPoint) obj).longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    /**
     * Zero on either axis counts as an unset point.
     */
    public boolean isValid() {
        return latitude != 0 && longitude != 0;
    }
}
