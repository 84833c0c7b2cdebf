package preferences;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import config.AppConfig;

import location.LocationProvider;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

/**
 * How the company shapes the order screens (what is hidden, compact or off), from its server
 * settings, and whether the user is ordering special transport (machinery, buses) instead of a
 * taxi.
 */
public class AppPreferences {
    private static final AppPreferences instance = new AppPreferences();

    private boolean specialModeActive;
    private boolean specialTransportRequested;
    /** The user's special-transport orders, by the bundle each belongs to. */
    private final ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> ordersByBundle = new ConcurrentHashMap<>();
    /** The bundle the special-transport screens show; null when none. */
    private OrderBundle orderBundle;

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

    /**
     * The device's location service is on.
     */
    public boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) TaxophoneApplication.instance().getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    /**
     * The device knows where the user is.
     */
    public boolean hasLocation() {
        return LocationProvider.getInstance().getLastLocation() != null;
    }

    public ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> getOrdersByBundle() {
        return ordersByBundle;
    }

    public OrderBundle getOrderBundle() {
        return orderBundle;
    }
}
