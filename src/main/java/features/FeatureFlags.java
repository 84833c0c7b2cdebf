package features;

import config.AppConfig;

/**
 * Switches the company turns on for its app, read from the server settings on each call.
 */
public class FeatureFlags {

    /**
     * A String.format pattern for distances, e.g. "%.2f"; null keeps the plain "0.#" form.
     */
    public static String getDistanceFormat() {
        return AppConfig.getInstance().getString("distance_format");
    }

    /**
     * True when distances are shown in miles rather than kilometres.
     */
    public static boolean isMilesUsed() {
        return AppConfig.getInstance().getBoolean("use_miles");
    }
}
