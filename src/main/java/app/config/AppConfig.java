/*
 * Read-only accessors over remote configuration. Each method fetches one key from the ConfigStore
 * singleton on every call, so a value reflects what the store holds at that moment and nothing is
 * cached here. Three numeric values are clamped to at least zero, and the update interval is
 * converted from seconds to milliseconds.
 */
package app.config;

import remoteconfig.ConfigStore;

public class AppConfig {
    public static long getUpdateIntervalMillis() {
        // The stored value is in seconds. Multiplying by 1000L makes the arithmetic long, so 30
        // becomes 30000 ms without int overflow, and a negative value such as -5 is clamped to 0.
        return Math.max(ConfigStore.getInstance().getInt("update_interval_coordinates_on_main_screen") * 1000L, 0L);
    }

    public static String getAddDriverToFavoritesText() {
        return ConfigStore.getInstance().getString("add_driver_to_favorites_text");
    }

    public static String getNegativeFeedbackText() {
        return ConfigStore.getInstance().getString("negative_feedback_text");
    }

    public static String getPositiveFeedbackText() {
        return ConfigStore.getInstance().getString("positive_feedback_text");
    }

    public static int getCrewClassFilter() {
        // Unlike the radius and the driver count, this value is returned without clamping.
        return ConfigStore.getInstance().getInt("crew_class_filter");
    }

    public static double getCrewDisplayRadius() {
        // A negative radius becomes 0.0; zero and positive values pass through unchanged.
        return Math.max(ConfigStore.getInstance().getDouble("crew_display_radius"), 0.0d);
    }

    public static int getCrewStateFilter() {
        return ConfigStore.getInstance().getInt("crew_state_filter");
    }

    public static int getMaxDriverMap() {
        // A negative count becomes 0, so callers never receive a value below zero.
        return Math.max(ConfigStore.getInstance().getInt("max_driver_map"), 0);
    }

    /**
     * Each flag below returns the store's boolean for its own key, with no default or check
     * applied here.
     */
    public static boolean isAllowAddDriversToBlacklist() {
        return ConfigStore.getInstance().getBoolean("allow_add_drivers_to_blacklist");
    }

    public static boolean isAllowAddDriversToFavorites() {
        return ConfigStore.getInstance().getBoolean("allow_add_drivers_to_favorites");
    }

    public static boolean isAllowChooseCrew() {
        return ConfigStore.getInstance().getBoolean("allow_choose_crew");
    }

    public static boolean isCarPhotoAllowed() {
        return ConfigStore.getInstance().getBoolean("car_photo_allowed");
    }

    public static boolean isDriverPhotoAllowed() {
        return ConfigStore.getInstance().getBoolean("driver_photo_allowed");
    }

    public static boolean isCollapseVehicleList() {
        return ConfigStore.getInstance().getBoolean("collapse_vehicle_list");
    }

    public static boolean isHideCrewsOnAutosearchScreen() {
        return ConfigStore.getInstance().getBoolean("hide_crews_on_autosearch_screen");
    }

    public static boolean isShowCarsOnSelectionScreen() {
        return ConfigStore.getInstance().getBoolean("show_cars_on_selection_screen");
    }

    public static boolean isShowAllCrewsOnMainScreen() {
        return ConfigStore.getInstance().getBoolean("show_all_crews_on_main_screen");
    }

    public static boolean isShowDriversRating() {
        return ConfigStore.getInstance().getBoolean("show_drivers_rating");
    }
}
