package preferences;

import config.AppConfig;

/**
 * How the company shapes the order screens (what is hidden, compact or off), from its server
 * settings, and whether the user is ordering special transport (machinery, buses) instead of a
 * taxi.
 */
public class AppPreferences {
    private static final AppPreferences instance = new AppPreferences();

    private boolean specialModeActive;
    private boolean specialTransportRequested;

    public static AppPreferences getInstance() {
        return instance;
    }

    private static boolean serverFlag(String key) {
        return AppConfig.getInstance().getBoolean(key);
    }

    public boolean isArrivalHidden() {
        return serverFlag("hide_arrival");
    }

    public boolean isCardNumberHidden() {
        return serverFlag("hide_card_number");
    }

    public boolean isCompactAddressMode() {
        return serverFlag("compact_address_mode");
    }

    public boolean isCompactMode() {
        return serverFlag("compact_mode");
    }

    public boolean isCostsDisabled() {
        return serverFlag("disable_costs");
    }

    public boolean isCrewTimeHidden() {
        return serverFlag("hide_crew_time");
    }

    public boolean isDestinationDisabled() {
        return serverFlag("disable_destination");
    }

    public boolean isFamilyInviteAvailable() {
        return serverFlag("family_invite_available");
    }

    public boolean isHideCrewDetails() {
        return serverFlag("hide_crew_details");
    }

    public boolean isOfflineMode() {
        return serverFlag("offline_mode");
    }

    public boolean isOrderCommentEnabled() {
        return serverFlag("order_comment_enabled");
    }

    public boolean isSimplifiedMode() {
        return serverFlag("simplified_mode");
    }

    /**
     * The company offers special transport at all.
     */
    public boolean isSpecialTransportEnabled() {
        return serverFlag("special_transport_enabled");
    }

    /**
     * The user switched the order screens to special transport.
     */
    public boolean isSpecialModeActive() {
        return specialModeActive;
    }

    public void setSpecialModeActive(boolean active) {
        specialModeActive = active;
    }

    public boolean isSpecialTransportMode() {
        return isSpecialTransportEnabled() && specialModeActive;
    }

    /**
     * The user asked for a machine, so the next step is its request form.
     */
    public void setSpecialTransportRequested(boolean requested) {
        specialTransportRequested = requested;
    }
}
