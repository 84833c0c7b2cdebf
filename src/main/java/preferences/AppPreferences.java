package preferences;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

import api.ApiClient;

import application.ApplicationProvider;

import app.order.OrderManager;
import app.order2.Order2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import config.AppConfig;

import location.LocationProvider;

import settings.AppSettings;

import p8.t_2;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportConfig;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import app.address3.AddressData;
import transportmodels.TransportInfo;
import history.HistoryBundle;

/**
 * How the company shapes the order screens (what is hidden, compact or off), from its server
 * settings, and whether the user is ordering special transport (machinery, buses) instead of a
 * taxi.
 */
public class AppPreferences {
    private static final AppPreferences instance = new AppPreferences();

    private boolean specialModeActive = true;
    private boolean specialTransportRequested;
    /** The user's special-transport orders, by the bundle each belongs to. */
    private final ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> ordersByBundle = new ConcurrentHashMap<>();
    /** The bundle the special-transport screens show; null when none. */
    private OrderBundle orderBundle;
    private SpecialTransportOrder selectedOrder;
    private boolean bundleOpened;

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
        boolean changed = specialModeActive != active;
        specialModeActive = active;
        if (changed) {
            ApplicationProvider.getInstance().setSpecialMode(active);
        }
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

    public void setOrderBundle(OrderBundle bundle) {
        orderBundle = bundle;
    }

    /**
     * Makes the known bundle with this id the one the special-transport screens show.
     */
    public void setCurrentBundleId(long id) {
        for (OrderBundle bundle : ordersByBundle.keySet()) {
            if (bundle.getId() == id) {
                orderBundle = bundle;
            }
        }
    }

    public int getBundlesCount() {
        return ordersByBundle.size();
    }

    /**
     * The orders of the bundle with this id; none for a bundle this run doesn't know.
     */
    public t_2<List<SpecialTransportOrder>> loadBundleOrders(long id) {
        return t_2.o(() -> {
            for (Map.Entry<OrderBundle, List<SpecialTransportOrder>> entry : ordersByBundle.entrySet()) {
                if (entry.getKey().getId() == id) {
                    return entry.getValue();
                }
            }
            return new ArrayList<>();
        });
    }

    /**
     * The bundle's order the status screen opens on.
     */
    public void setSelectedOrder(SpecialTransportOrder order) {
        selectedOrder = order;
    }

    /**
     * The start opened the status of the current bundle in this run.
     */
    public void setBundleOpened(boolean opened) {
        bundleOpened = opened;
    }

    /**
     * The user went through the current bundle's status and none of its orders is left.
     */
    public boolean isBundleFlowFinished() {
        List<SpecialTransportOrder> orders = orderBundle != null ? ordersByBundle.get(orderBundle) : null;
        return bundleOpened && (orders == null || orders.isEmpty());
    }

    /**
     * The orders of the current bundle; empty without one.
     */
    public List<SpecialTransportOrder> getOrders() {
        List<SpecialTransportOrder> orders = orderBundle != null ? ordersByBundle.get(orderBundle) : null;
        return orders != null ? orders : new ArrayList<>();
    }

    /**
     * The selected bundle order while it is still going on.
     */
    public SpecialTransportOrder getCurrentOrder() {
        return selectedOrder != null && !selectedOrder.isFinished() ? selectedOrder : null;
    }

    /**
     * The selected bundle order once it is over, whose track the map shows.
     */
    public SpecialTransportOrder getHistoryOrder() {
        return selectedOrder != null && selectedOrder.isFinished() ? selectedOrder : null;
    }

    /**
     * Where the current bundle's vehicles work: its first address.
     */
    public TransportInfo getTransportInfo() {
        List<AddressData> addresses = orderBundle != null ? orderBundle.getAddresses() : null;
        return addresses != null && !addresses.isEmpty() ? new TransportInfo(addresses.get(0)) : null;
    }

    /**
     * Drops every address after the departure from the order being made, e.g. on a client change
     * while arrivals are hidden: [departure, stop, arrival] becomes [departure].
     */
    public void resetArrivals() {
        app.order2.Order2 draft = app.order.OrderManager.getInstance().getDraft();
        if (draft == null) {
            return;
        }
        while (draft.getAddressCount() > 0) {
            draft.removeAddressAt(draft.getAddressCount() - 1);
        }
    }

    /** Dates go to the server and back as milliseconds. */
    private static final Gson SPECIAL_GSON = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date date) throws IOException {
            out.value(date.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            return new Date(in.nextLong());
        }
    }.nullSafe()).create();

    private List<SpecialTransportConfig> workTypes = new ArrayList<>();
    private SpecialTransportConfig selectedWorkType;
    /** The special-transport order being made, as the server last answered it. */
    private SpecialTransportOrder order;
    private boolean crewTypeSelected;
    private boolean timeChanged;

    /**
     * The company's work types, from the server.
     */
    public t_2<List<SpecialTransportConfig>> fetchWorkTypes() {
        return t_2.o(() -> {
            JsonObject data = ApiClient.dataOf(ApiClient.getApi().getWorkTypes(AppSettings.getInstance().getToken()));
            List<SpecialTransportConfig> configs = SPECIAL_GSON.fromJson(data.get("work_types"),
                    new TypeToken<List<SpecialTransportConfig>>() {}.getType());
            return configs != null ? configs : new ArrayList<>();
        });
    }

    /**
     * The types that can be ordered (with a title and a shift length); they become the list
     * getWorkTypes gives.
     */
    public List<SpecialTransportConfig> filterWorkTypes(List<SpecialTransportConfig> configs) {
        List<SpecialTransportConfig> result = new ArrayList<>();
        if (configs != null) {
            for (SpecialTransportConfig config : configs) {
                if (config != null && config.getTitle() != null && config.getWorkHours() > 0) {
                    result.add(config);
                }
            }
        }
        workTypes = result;
        return result;
    }

    public List<SpecialTransportConfig> getWorkTypes() {
        return workTypes;
    }

    /**
     * Another work type changes the shift, so the vehicles' own times go.
     */
    public void resetWorkTypeSelection() {
        timeChanged = false;
        if (order != null) {
            for (SpecialTransportItem item : order.getItems()) {
                item.startDate = null;
                item.endDate = null;
            }
        }
    }

    public SpecialTransportConfig getSelectedWorkType() {
        return selectedWorkType;
    }

    /**
     * The order goes for this work type, with its attributes as the order's requirements.
     */
    public void setSelectedWorkType(SpecialTransportConfig config) {
        selectedWorkType = config;
        RequirementsManager.getInstance().setSelectedRequirements(config != null ? config.getRequirements() : null);
    }

    /**
     * The work type whose shift the vehicles' times follow.
     */
    public SpecialTransportConfig getTransportConfig() {
        return selectedWorkType;
    }

    public void setCrewTypeSelected(boolean selected) {
        crewTypeSelected = selected;
    }

    public void setTimeChanged(boolean changed) {
        timeChanged = changed;
    }

    public SpecialTransportOrder getOrder() {
        return order;
    }

    public boolean hasActiveOrder() {
        return order != null && !order.isFinished();
    }

    /**
     * Sends the order being made (work type, attributes, start, route, comment, vehicles) to the
     * server, which creates it the first time; the answer, with the vehicles' times, becomes getOrder().
     */
    public t_2<SpecialTransportOrder> updateOrder() {
        return t_2.o(() -> {
            JsonObject body = new JsonObject();
            if (order != null) {
                body.addProperty("id", order.getId());
            }
            if (selectedWorkType != null) {
                body.addProperty("work_type_id", selectedWorkType.getId());
                body.add("requirements", SPECIAL_GSON.toJsonTree(selectedWorkType.getRequirements()));
            }
            Order2 draft = OrderManager.getInstance().getDraft();
            body.addProperty("start", (draft != null ? draft.getStartDate() : new Date()).getTime());
            List<AddressData> route = OrderManager.getInstance().getAddressesList();
            body.add("addresses", SPECIAL_GSON.toJsonTree(route != null ? route : new ArrayList<>()));
            body.addProperty("comment", OrderManager.getInstance().getOrderComment());
            body.add("items", SPECIAL_GSON.toJsonTree(order != null ? order.getItems() : new ArrayList<>()));
            JsonObject data = ApiClient.dataOf(ApiClient.getApi().updateSpecialTransportOrder(AppSettings.getInstance().getToken(), body));
            order = SPECIAL_GSON.fromJson(data, SpecialTransportOrder.class);
            if (timesMoved(body, data)) orderChanges.onNext(order);
            return order;
        });
    }

    private boolean manualCost;

    /**
     * The selected crew type's cost is agreed by hand, not calculated.
     */
    public void setManualCost(boolean manualCost) {
        this.manualCost = manualCost;
    }

    /**
     * The user's bundles as the server now has them; they replace the ones this run knew.
     */
    public t_2<Map<OrderBundle, List<SpecialTransportOrder>>> loadBundles() {
        return t_2.o(() -> {
            JsonObject data = ApiClient.dataOf(ApiClient.getApi().getBundles(AppSettings.getInstance().getToken()));
            ordersByBundle.clear();
            for (com.google.gson.JsonElement element : data.getAsJsonArray("bundles")) {
                List<SpecialTransportOrder> orders = SPECIAL_GSON.fromJson(element.getAsJsonObject().get("orders"),
                        new TypeToken<List<SpecialTransportOrder>>() {}.getType());
                ordersByBundle.put(SPECIAL_GSON.fromJson(element, OrderBundle.class), orders != null ? orders : new ArrayList<>());
            }
            return ordersByBundle;
        });
    }

    /**
     * The company asks for the departure's entrance.
     */
    public boolean isEntranceShown() {
        return serverFlag("show_entrance");
    }

    /**
     * The draft's departure has an entrance filled in.
     */
    public boolean hasEntrance() {
        Order2 draft = OrderManager.getInstance().getDraft();
        return draft.getDeparture() != null && !android.text.TextUtils.isEmpty(draft.getDeparture().getEntranceNumber());
    }

    private boolean instantCrewType;
    private Integer crewTypeId;

    /**
     * The chosen tariff dispatches at once (an instant crew type).
     */
    public void setInstantCrewType(boolean instant) {
        instantCrewType = instant;
    }

    /**
     * The crew type chosen for the special transport order: the order being made takes a vehicle of it.
     */
    public void setCrewTypeId(Integer crewTypeId) {
        this.crewTypeId = crewTypeId;
        SpecialTransportItem item = new SpecialTransportItem();
        item.transport = app.crew.CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
        setSelectedTech(item);
    }

    private final io.reactivex.subjects.PublishSubject<SpecialTransportOrder> orderChanges = io.reactivex.subjects.PublishSubject.create();

    /**
     * The order being made each time the server answers it with vehicle times other than the
     * ones the user set.
     */
    public io.reactivex.Observable<SpecialTransportOrder> watchOrderChanges() {
        return orderChanges;
    }

    /** A time the user set (sent non-null) that the server's answer has otherwise. */
    private static boolean timesMoved(JsonObject sent, JsonObject answer) {
        com.google.gson.JsonArray sentItems = sent.getAsJsonArray("items");
        com.google.gson.JsonArray items = answer.has("items") ? answer.getAsJsonArray("items") : new com.google.gson.JsonArray();
        for (int i = 0; i < sentItems.size() && i < items.size(); i++) {
            for (String key : new String[]{"start", "end"}) {
                com.google.gson.JsonElement mine = sentItems.get(i).getAsJsonObject().get(key);
                if (mine != null && !mine.isJsonNull() && !mine.equals(items.get(i).getAsJsonObject().get(key))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The draft's start moved, so the vehicles' times go again with the order.
     */
    public void save() {
        timeChanged = true;
    }

    public void setOrder(SpecialTransportOrder order) {
        this.order = order;
    }

    /**
     * The user ticked a vehicle of the order being made: one in the order leaves it, another
     * joins it.
     */
    public void setSelectedTech(SpecialTransportItem item) {
        if (order != null && !order.getItems().remove(item)) {
            order.getItems().add(item);
        }
    }

    /**
     * The order's vehicles and times can change until the server has found the vehicles.
     */
    public ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportAccess getAccess() {
        return new ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportAccess(
                order == null || !order.isReady() && !order.isFinished());
    }

    private HistoryBundle historyBundle;

    /**
     * The past bundle the bundles history has open.
     */
    public HistoryBundle getHistoryBundle() {
        return historyBundle;
    }

    public void setHistoryBundle(HistoryBundle bundle) {
        historyBundle = bundle;
    }

    /**
     * The attributes of the past bundle the bundles history has open.
     */
    public HistoryBundle getRequirementsResult() {
        return historyBundle;
    }

    /** Whether the main screen's hint is up; this build shows none. */
    public boolean isHintShown() {
        return false;
    }
}
