package utils;

/**
 * Helpers for values that may be missing.
 */
public final class RangeUtils {
    private RangeUtils() {
    }

    public static double orDefault(Double value, double defaultValue) {
        return value != null ? value : defaultValue;
    }
}
