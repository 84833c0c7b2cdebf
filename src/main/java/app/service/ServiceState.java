/*
 * Holds screen-wide search and map state in one lazily created instance. It tracks the current
 * request and the database cursors opened for search results, and release or clearResults cancels
 * and closes them together. The visible, ready and paused flags drive the derived answers
 * isAddressesHidden and isMapPositioningEnabled. Location, keys, provider type and crew checks are
 * read live from AppConfig, MapUtils, SearchService and CrewTypeManager on each call, not cached.
 * Route and order loading runs through blocking private helpers that the async methods wrap.
 */
package app.service;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import yf.AddressDraft;
import address.OrderQuery;
import yf.SavedAddress;
import api.ApiClient;
import app.crew.CrewTypeManager;
import app.address3.AddressBeforeCreating;
import app.order.OrderManager;
import p8.t_2;
import retrofit2.Call;
import search.AppConfig;
import search.GeoServiceConfig.ProviderType;
import search.MapUtils;
import search.SearchService;
import il.SavedAddressType;

public class ServiceState {

    /**
     * Created on the first getInstance call and reused afterwards; getInstance takes no lock.
     */
    private static ServiceState instance = null;
    /**
     * Null until the first addCursor; release closes and clears everything registered here.
     */
    private List<Cursor> openCursors;
    private String userId;
    /**
     * Starts true, so addresses show until setVisible(false) is called.
     */
    private boolean visible = true;
    private boolean locked;
    private boolean paused;
    /**
     * Starts true, so map positioning is enabled from the start unless paused.
     */
    private boolean ready = true;
    private boolean connected;
    /**
     * Only one request is remembered; setPendingCall overwrites the reference without cancelling
     * the earlier call.
     */
    private Call<JsonObject> pendingCall;
    private String sessionToken;

    public static ServiceState getInstance() {
        if (instance == null) {
            instance = new ServiceState();
        }
        return instance;
    }

    public boolean isGpsEnabled() {
        return AppConfig.isGpsEnabled();
    }

    /**
     * Blocking call into SearchService; inside this class it is reached only through
     * loadOrdersAsync.
     */
    private static ArrayList loadOrders(OrderQuery query) throws Exception {
        return SearchService.getInstance().loadOrders(query);
    }

    public void addCursor(Cursor c) {
        // Null cursors are ignored, and the list is created on first use.
        if (c == null) return;
        if (openCursors == null) {
            openCursors = new ArrayList();
        }
        openCursors.add(c);
    }

    public void releaseCursor(Cursor c) {
        if (c == null) return;
        // Only drops the reference; the caller stays responsible for closing this cursor.
        if (openCursors == null || openCursors.isEmpty()) return;
        try {
            openCursors.remove(c);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Allows creation whenever crew selection is off. Otherwise creation is allowed only when the
     * draft's pre-creation address is null or empty.
     */
    public boolean canCreateOrder() {
        if (!OrderManager.getInstance().isCrewSelectEnabled()) {
            return true;
        }
        AddressBeforeCreating partnerCrew = OrderManager.getInstance().getDraft().getAddressBeforeCreating();
        return partnerCrew == null || partnerCrew.isEmpty();
    }

    private static ArrayList loadRoutes(String query, AddressDraft address, SavedAddressType addressType) throws Exception {
        return SearchService.getInstance().loadRoutes(query, address, addressType);
    }

    public void setPendingCall(Call<JsonObject> pendingCall) {
        this.pendingCall = pendingCall;
    }

    // Cancels the pending request and closes every tracked cursor.
    public void release() {
        // The reference is nulled after cancel, so a second release does not cancel the same call
        // again.
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }
        if (openCursors != null && !openCursors.isEmpty()) {
            // Each open cursor is closed in its own try, so one failing close does not stop the
            // rest; the list is emptied afterwards.
            for (Cursor c : openCursors) {
                if (c != null) {
                    try {
                        if (!c.isClosed()) {
                            c.close();
                        }
                    } catch (Throwable ignore) {
                    }
                }
            }
            openCursors.clear();
        }
    }

    public double getLatitude() {
        return AppConfig.getLatitude();
    }

    public double getLongitude() {
        return AppConfig.getLongitude();
    }

    public boolean isSessionValid() {
        // Valid only when the crew is neither a bus crew nor a partner crew.
        if (CrewTypeManager.getInstance().isBusCrew()) return false;
        return CrewTypeManager.getInstance().isPartnerCrew() == false;
    }

    public ProviderType getProviderType() {
        return SearchService.getInstance().getProviderType();
    }

    public String getApiKey() {
        return MapUtils.getApiKey();
    }

    public String getMapKey() {
        return MapUtils.getMapKey();
    }

    public String getCityKey() {
        return AppConfig.getCityKey();
    }

    public int getAppVersion() {
        return AppConfig.getAppVersion();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return AppConfig.getDeviceId();
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getRawCoordinates() {
        // Longitude comes before latitude, joined by a comma.
        return String.format("%1$s,%2$s", AppConfig.getRawLongitude(), AppConfig.getRawLatitude());
    }

    public String getLocationString() {
        // Same order as getRawCoordinates; for example, longitude 37.6 and latitude 55.7 give
        // "37.6,55.7".
        return String.format("%1$s,%2$s", getLongitude(), getLatitude());
    }

    public boolean getReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Returns false when the city key is empty and true whenever ApiClient is enabled. For the
     * listed provider types, the result follows AppConfig.isAddressSearchEnabled, and every other
     * type gives false.
     */
    public boolean isTaxiAvailable() {
        String cityKey = getCityKey();
        if (TextUtils.isEmpty(cityKey)) return false;
        if (ApiClient.getInstance().isEnabled()) return true;
        ProviderType type = getProviderType();
        if (type.equals(ProviderType.TAXI_MASTER)
                || type.equals(ProviderType.TAXI_MASTER_AND_YANDEX)
                || type.equals(ProviderType.TAXI_MASTER_THEN_YANDEX)
                || type.equals(ProviderType.TAXI_MASTER_AND_GOOGLE)
                || type.equals(ProviderType.TAXI_MASTER_THEN_DOUBLE_GIS)
                || type.equals(ProviderType.TM_GEO_SERVICE_AND_TAXI_MASTER)
                || type.equals(ProviderType.TAXI_MASTER_AND_DOUBLE_GIS_BY_TM)) {
            boolean offline = AppConfig.isAddressSearchEnabled();
            return offline;
        }
        return false;
    }

    public boolean isInServiceArea(LatLng destination) {
        return MapUtils.isInServiceArea(destination);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean getLocked() {
        return locked;
    }

    public boolean getPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public t_2<ArrayList<SavedAddress>> loadRoutesAsync(String text, AddressDraft address, SavedAddressType addressType) {
        // Passes a lambda that calls loadRoutes to t_2.o, so the search runs only when that lambda
        // is invoked.
        return t_2.o(() -> loadRoutes(text, address, addressType));
    }

    public t_2<ArrayList<SavedAddress>> loadOrdersAsync(OrderQuery query) {
        return t_2.o(() -> loadOrders(query));
    }

    /**
     * An address is being looked up for the point under the map's pin.
     */
    private boolean geocoding;

    public void setGeocoding(boolean geocoding) {
        this.geocoding = geocoding;
    }

    /**
     * The map leaves out the order's addresses while the service is not visible.
     */
    public boolean isAddressesHidden() {
        return !visible;
    }

    /**
     * The map may move to the addresses by itself while the service is ready and not paused.
     */
    public boolean isMapPositioningEnabled() {
        // For example, ready true and paused false give true, while ready false or paused true
        // gives false.
        return ready && !paused;
    }

    /** The id of the address picked in the list; null for none. */
    private Integer selectedId;
    private boolean queryEmpty;

    public void setSelectedId(Integer selectedId) {
        this.selectedId = selectedId;
    }

    /** The search field is empty. */
    public void setQueryEmpty(boolean queryEmpty) {
        this.queryEmpty = queryEmpty;
    }

    /**
     * Drops the last search: its request and its cursors.
     */
    public void clearResults() {
        // Delegates wholly to release, so the visible, ready, paused and search fields keep their
        // values.
        release();
    }

    private String searchCity;
    private boolean searchCancelled;

    /**
     * The city a house search on a picked street runs in.
     */
    public void setSearchCity(String city) {
        searchCity = city;
    }

    /**
     * Typed text shorter than this starts no search.
     */
    public int getMinSearchLength() {
        // Fixed at 3: "ab" is too short, while "abc" reaches the limit.
        return 3;
    }

    public void setSearchCancelled(boolean cancelled) {
        searchCancelled = cancelled;
    }

    public boolean isSearchCancelled() {
        return searchCancelled;
    }

    /**
     * The map's pin may look up the address under it.
     */
    public boolean isReverseGeocodingEnabled() {
        // Returns true regardless of any setting.
        return true;
    }
}
