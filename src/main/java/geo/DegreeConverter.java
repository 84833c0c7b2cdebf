package geo;

/**
 * Distances on the ground as angles.
 */
public final class DegreeConverter {
    // Metres in one degree of a meridian
    private static final double METERS_PER_DEGREE = 111_320;

    private DegreeConverter() {
    }

    /**
     * The angle in degrees that the distance spans along a meridian. Callers pass the coordinate
     * they offset; a degree of a meridian has the same length everywhere, so it does not change
     * the result.
     */
    public static double metersToDegrees(int meters, double coordinate) {
        return meters / METERS_PER_DEGREE;
    }
}
