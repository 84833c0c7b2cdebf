/*
 * Gives typed access to the company's settings held by AppConfig. Every method is static, fetches
 * the AppConfig singleton at the moment it is called, and returns its getBoolean, getInt or
 * getString for one fixed key; isOn and getNumber instead take the key from the caller. The class
 * has no fields, so nothing is cached here: whatever AppConfig holds when a method runs is what
 * that call returns, and no setup or order of calls is needed beyond AppConfig itself.
 */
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
        // The string is returned as stored, with no check; a pattern that String.format rejects
        // reaches the caller unchanged and fails only where it is used to format.
        return AppConfig.getInstance().getString("distance_format");
    }

    /**
     * True when distances are shown in miles rather than kilometres.
     */
    public static boolean isMilesUsed() {
        // Only this one stored boolean decides the unit; no locale or region is consulted.
        return AppConfig.getInstance().getBoolean("use_miles");
    }

    // The order screens' switches, each read under its own name.

    public static int getCostRoundingDigits() {
        // The int is passed on with no range check, so a negative or very large count reaches the
        // caller exactly as stored.
        return AppConfig.getInstance().getInt("cost_rounding_digits");
    }

    /**
     * Comma-separated ids of orders the app does not show; null when there are none.
     */
    public static String getExcludedOrderIds() {
        // Returned as one unsplit string: a setting of "12,15" reaches the caller as that text, so
        // matching an order id means splitting it on commas first.
        return AppConfig.getInstance().getString("excluded_order_ids");
    }

    public static int getMaxOrderCount() {
        return AppConfig.getInstance().getInt("max_order_count");
    }

    public static int getMaxStopCount() {
        return AppConfig.getInstance().getInt("max_stop_count");
    }

    /**
     * No unit is applied or converted here; like the other int getters, the value comes back
     * exactly as the settings hold it.
     */
    public static int getRouteUpdateInterval() {
        return AppConfig.getInstance().getInt("route_update_interval");
    }

    public static int getWaitingTimeLimit() {
        return AppConfig.getInstance().getInt("waiting_time_limit");
    }

    /**
     * Read from its own key, apart from "strict_address_check_enabled" and
     * "destination_check_enabled"; nothing here links them, so turning one on leaves the others as
     * they are set.
     */
    public static boolean isAddressValidationEnabled() {
        return AppConfig.getInstance().getBoolean("address_validation_enabled");
    }

    /**
     * Departure and destination use separate keys, so the settings can allow any departure while
     * still limiting the destination, or the reverse.
     */
    public static boolean isAnyDepartureAllowed() {
        return AppConfig.getInstance().getBoolean("any_departure_allowed");
    }

    public static boolean isAnyDestinationAllowed() {
        return AppConfig.getInstance().getBoolean("any_destination_allowed");
    }

    public static boolean isAutoCloseEnabled() {
        return AppConfig.getInstance().getBoolean("auto_close_enabled");
    }

    public static boolean isBonusesEnabled() {
        return AppConfig.getInstance().getBoolean("bonuses_enabled");
    }

    public static boolean isCallDriverEnabled() {
        return AppConfig.getInstance().getBoolean("call_driver_enabled");
    }

    public static boolean isCancelReasonEnabled() {
        return AppConfig.getInstance().getBoolean("cancel_reason_enabled");
    }

    public static boolean isCarPositionVisible() {
        return AppConfig.getInstance().getBoolean("car_position_visible");
    }

    public static boolean isCardPaymentEnabled() {
        return AppConfig.getInstance().getBoolean("card_payment_enabled");
    }

    public static boolean isCashlessEnabled() {
        return AppConfig.getInstance().getBoolean("cashless_enabled");
    }

    public static boolean isChatAllowed() {
        return AppConfig.getInstance().getBoolean("chat_allowed");
    }

    public static boolean isCommentEnabled() {
        return AppConfig.getInstance().getBoolean("comment_enabled");
    }

    /**
     * Not tied to "comment_enabled": the two keys are read independently, so this can be true
     * while isCommentEnabled() is false.
     */
    public static boolean isCommentRequired() {
        return AppConfig.getInstance().getBoolean("comment_required");
    }

    public static boolean isCostVisible() {
        return AppConfig.getInstance().getBoolean("cost_visible");
    }

    public static boolean isCrewListVisible() {
        return AppConfig.getInstance().getBoolean("crew_list_visible");
    }

    public static boolean isCrewRatingVisible() {
        return AppConfig.getInstance().getBoolean("crew_rating_visible");
    }

    public static boolean isDefaultCrewFeatureOn() {
        return AppConfig.getInstance().getBoolean("default_crew_feature_on");
    }

    public static boolean isDepartureRequired() {
        return AppConfig.getInstance().getBoolean("departure_required");
    }

    public static boolean isDestinationCheckEnabled() {
        return AppConfig.getInstance().getBoolean("destination_check_enabled");
    }

    public static boolean isDestinationOptional() {
        return AppConfig.getInstance().getBoolean("destination_optional");
    }

    public static boolean isDriverInfoVisible() {
        return AppConfig.getInstance().getBoolean("driver_info_visible");
    }

    public static boolean isDriverPhoneVisible() {
        return AppConfig.getInstance().getBoolean("driver_phone_visible");
    }

    public static boolean isDriverPhotoVisible() {
        return AppConfig.getInstance().getBoolean("driver_photo_visible");
    }

    public static boolean isFeedbackEnabled() {
        return AppConfig.getInstance().getBoolean("feedback_enabled");
    }

    public static boolean isFlightNumberEnabled() {
        return AppConfig.getInstance().getBoolean("flight_number_enabled");
    }

    /**
     * Read separately from "cancel_reason_enabled"; each switch answers on its own.
     */
    public static boolean isLegacyCancelRules() {
        return AppConfig.getInstance().getBoolean("legacy_cancel_rules");
    }

    public static boolean isLocationSharingEnabled() {
        return AppConfig.getInstance().getBoolean("location_sharing_enabled");
    }

    public static boolean isManualAddressAllowed() {
        return AppConfig.getInstance().getBoolean("manual_address_allowed");
    }

    /**
     * Nothing here compares this switch with getMaxOrderCount(); the two are read from separate
     * keys.
     */
    public static boolean isMultiOrderEnabled() {
        return AppConfig.getInstance().getBoolean("multi_order_enabled");
    }

    public static boolean isNavigatorEnabled() {
        return AppConfig.getInstance().getBoolean("navigator_enabled");
    }

    public static boolean isOptionsGroupingEnabled() {
        return AppConfig.getInstance().getBoolean("options_grouping_enabled");
    }

    public static boolean isOrderEditingEnabled() {
        return AppConfig.getInstance().getBoolean("order_editing_enabled");
    }

    public static boolean isOrderForOtherHidden() {
        return AppConfig.getInstance().getBoolean("order_for_other_hidden");
    }

    public static boolean isOrderHistoryEnabled() {
        return AppConfig.getInstance().getBoolean("order_history_enabled");
    }

    public static boolean isPassengerCountEnabled() {
        return AppConfig.getInstance().getBoolean("passenger_count_enabled");
    }

    public static boolean isPreOrderEnabled() {
        return AppConfig.getInstance().getBoolean("pre_order_enabled");
    }

    public static boolean isPreliminaryCostEnabled() {
        return AppConfig.getInstance().getBoolean("preliminary_cost_enabled");
    }

    public static boolean isPromoCodesEnabled() {
        return AppConfig.getInstance().getBoolean("promo_codes_enabled");
    }

    public static boolean isRateDriverEnabled() {
        return AppConfig.getInstance().getBoolean("rate_driver_enabled");
    }

    /**
     * Independent of "rate_driver_enabled"; a caller that needs both conditions has to check both
     * methods.
     */
    public static boolean isRatingRequired() {
        return AppConfig.getInstance().getBoolean("rating_required");
    }

    public static boolean isReferralEnabled() {
        return AppConfig.getInstance().getBoolean("referral_enabled");
    }

    public static boolean isRouteVisible() {
        return AppConfig.getInstance().getBoolean("route_visible");
    }

    public static boolean isShareOrderEnabled() {
        return AppConfig.getInstance().getBoolean("share_order_enabled");
    }

    public static boolean isSosEnabled() {
        return AppConfig.getInstance().getBoolean("sos_enabled");
    }

    public static boolean isStrictAddressCheckEnabled() {
        return AppConfig.getInstance().getBoolean("strict_address_check_enabled");
    }

    /**
     * There are two tip switches under different keys, "tips_allowed" and "tips_enabled"; each
     * method reads only its own, so the two can disagree.
     */
    public static boolean isTipsAllowed() {
        return AppConfig.getInstance().getBoolean("tips_allowed");
    }

    public static boolean isTipsEnabled() {
        return AppConfig.getInstance().getBoolean("tips_enabled");
    }

    public static boolean isTrackingEnabled() {
        return AppConfig.getInstance().getBoolean("tracking_enabled");
    }

    public static boolean isWaitingTimeVisible() {
        return AppConfig.getInstance().getBoolean("waiting_time_visible");
    }

    /**
     * The longest chat message, in characters; 0 when the company sets none.
     */
    public static int getChatMessageLength() {
        // An int with no bound check here; a negative value passes through unchanged.
        return AppConfig.getInstance().getInt("chat_message_length");
    }

    public static boolean isEntranceEnabled() {
        return AppConfig.getInstance().getBoolean("entrance_enabled");
    }

    public static boolean isApartmentEnabled() {
        return AppConfig.getInstance().getBoolean("apartment_enabled");
    }

    public static boolean isCrewSelectEnabled() {
        return AppConfig.getInstance().getBoolean("crew_select_enabled");
    }

    /**
     * A switch the company sets by its name, such as "round_trip_enabled"; off when not set.
     */
    public static boolean isOn(String name) {
        // Makes the same lookup as the named getters, so isOn("sos_enabled") returns exactly what
        // isSosEnabled() returns; the name is not checked against any list, so a misspelt name is
        // not reported here.
        return AppConfig.getInstance().getBoolean(name);
    }

    /**
     * A number the company sets by its name; 0 when not set.
     */
    public static int getNumber(String name) {
        // Same lookup as the int getters: getNumber("max_stop_count") equals getMaxStopCount().
        // The name is passed to AppConfig unchecked.
        return AppConfig.getInstance().getInt(name);
    }

    /** A typed departure may be used as it is, without picking it from the list. */
    public static boolean isFreeInputEnabled() {
        return AppConfig.getInstance().getBoolean("free_input_enabled");
    }

    /**
     * Uses its own key, not "free_input_enabled", so the two typed-input switches can be set
     * differently.
     */
    public static boolean isFreeArrivalInputEnabled() {
        return AppConfig.getInstance().getBoolean("free_arrival_input_enabled");
    }

    /** An address's comment is searched too, so a found point is kept with it. */
    public static boolean isCommentSearchEnabled() {
        return AppConfig.getInstance().getBoolean("comment_search_enabled");
    }

    /** True when the company turns its app's crash and ANR reports off. */
    public static boolean isDisabled() {
        // Unlike the "_enabled" keys, "reports_disabled" has a negative sense: a false value
        // leaves the reports on.
        return AppConfig.getInstance().getBoolean("reports_disabled");
    }
}
