package session;

import android.graphics.Bitmap;
import android.location.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.address3.AddressBeforeCreating;
import app.address3.AddressData;
import app.crew.CrewTypeManager;
import app.history.OrderHistoryRequests;
import app.history.OrderRestorer;
import app.order.OrderManager;

import application.ApplicationProvider;

import config.AppConfig;

import crew.Crew;

import features.FeatureFlags;

import logging.ErrorReporter;

import p8.b_2;
import p8.t_2;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import settings.AppSettings;

import vtm.VtmGroupProvider;

/**
 * What the running app knows about its session with the orders history screens: whether it works
 * with a company and is online, the last crew position a chat message showed, and the past orders,
 * their crews and feedback photos the screens loaded.
 */
public class AppSession {
    private static final AppSession instance = new AppSession();

    private volatile Location crewLocation;
    private volatile OrdersHistoryItem currentItem;
    private ArrayList<OrdersHistoryItem> orders;
    private OrdersHistoryItem lastItem;
    private int loadedPages;
    private final Map<Integer, Crew> crews = new ConcurrentHashMap<>();

    public static AppSession getInstance() {
        return instance;
    }

    /** The app works with a company, so an address can go into a new order. */
    public boolean isReady() {
        return VtmGroupProvider.getInstance().getCurrentVtm() != null;
    }

    public boolean isOnline() {
        return ApplicationProvider.getInstance().isNetworkAvailable(TaxophoneApplication.instance());
    }

    /** The crew's position as the driver last sent it, e.g. in the order chat. */
    public void updateLocation(Location location) {
        crewLocation = location;
    }

    public Location getCrewLocation() {
        return crewLocation;
    }

    /** The history order the screens opened last; null before one is opened. */
    public OrdersHistoryItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(OrdersHistoryItem order) {
        currentItem = order;
    }

    public void clearSelection() {
        currentItem = null;
    }

    /** The past orders loaded so far, newest first; null before the first load. */
    public ArrayList<OrdersHistoryItem> getOrders() {
        return orders;
    }

    public void replaceOrders(ArrayList<OrdersHistoryItem> orders) {
        this.orders = orders;
    }

    /** The last order loaded; with null the next load starts from the newest one again. */
    public void setLastItem(OrdersHistoryItem item) {
        lastItem = item;
    }

    /**
     * Loads the client's past orders page by page after the last one loaded, adds them to the
     * loaded ones and gives the new ones.
     */
    public t_2<List<OrdersHistoryItem>> loadOrders() {
        return t_2.o(() -> {
            if (lastItem == null || orders == null) {
                orders = new ArrayList<>();
                loadedPages = 0;
            }
            List<OrdersHistoryItem> loaded = new ArrayList<>();
            List<OrdersHistoryItem> page;
            while (!(page = OrderHistoryRequests.fetchOrders(AppSettings.getInstance().getToken(), true, "", loadedPages + 1)).isEmpty()) {
                loaded.addAll(page);
                loadedPages++;
            }
            orders.addAll(loaded);
            if (!loaded.isEmpty()) {
                lastItem = loaded.get(loaded.size() - 1);
            }
            return loaded;
        });
    }

    /** Deletes the order from the client's history on the server. */
    public b_2 removeOrder(OrdersHistoryItem item) {
        return b_2.q(() -> OrderHistoryRequests.deleteOrder(AppSettings.getInstance().getToken(), item));
    }

    /** The company lets a new order start from a past order's arrival address without coordinates. */
    public boolean canUseArrivalAddress() {
        return FeatureFlags.isAnyDestinationAllowed();
    }

    /** The same for the departure address. */
    public boolean canUseDepartureAddress() {
        return FeatureFlags.isAnyDepartureAllowed();
    }

    /** The past order's address as a new order's departure, with its entrance and comment. */
    public AddressBeforeCreating toAddressBeforeCreating(AddressData address) {
        return new OrderRestorer().createAddressState(address);
    }

    /** The company lets a past order be ordered again (its "order_repeat_enabled" setting). */
    public boolean isOrderRepeatEnabled() {
        return AppConfig.getInstance().getBoolean("order_repeat_enabled");
    }

    /** The order's state as the order server keeps it now. */
    public t_2<OrderForStateResponse> loadOrderState(OrdersHistoryItem item) {
        return OrderManager.getInstance().requestOrderState(item.getOrderId());
    }

    /** Gives the past order the details of its state (car, feedback, track); the state goes on. */
    public t_2<OrderForStateResponse> applyOrderState(OrderForStateResponse state, OrdersHistoryItem item) {
        return t_2.o(() -> {
            item.setDetails(state);
            return state;
        });
    }

    /** Forgets the details loaded for the past order, so they are loaded again. */
    public t_2<Boolean> deleteStoredItem(OrdersHistoryItem item) {
        return t_2.o(() -> {
            item.clearDetails();
            return true;
        });
    }

    /** Forgets the crew loaded earlier, so it is loaded again. */
    public t_2<Boolean> deleteStoredCrew(Crew crew) {
        return t_2.o(() -> {
            evictCrew(crew);
            return true;
        });
    }

    /** The order is no longer the one the screens show. */
    public void evictItem(OrdersHistoryItem item) {
        if (currentItem != null && currentItem.getOrderId() == item.getOrderId()) {
            currentItem = null;
        }
    }

    /** The loaded item becomes the shown one and takes its place in the loaded list. */
    public void refreshItem(OrdersHistoryItem item) {
        currentItem = item;
        if (orders != null) {
            for (int i = 0; i < orders.size(); i++) {
                if (orders.get(i).getOrderId() == item.getOrderId()) {
                    orders.set(i, item);
                }
            }
        }
    }

    public boolean hasCrew(Crew crew) {
        return crew != null && crews.containsKey(crew.getId());
    }

    /** The crew as loaded earlier; the given one when it was not. */
    public Crew findCrew(Crew crew) {
        Crew known = crews.get(crew.getId());
        return known != null ? known : crew;
    }

    public void putCrew(Crew crew) {
        if (crew != null) {
            crews.put(crew.getId(), crew);
        }
    }

    public void evictCrew(Crew crew) {
        if (crew != null) {
            crews.remove(crew.getId());
        }
    }

    /** Where a feedback photo of the order was saved; null when it was not. */
    public String getSavedPhotoPath(OrdersHistoryItem item, int index) {
        File file = photoFile(item, index);
        return file.isFile() ? file.getPath() : null;
    }

    /** Saves a feedback photo of the order as a JPEG; its path, or null when it can't be written. */
    public String savePhoto(Bitmap bitmap, OrdersHistoryItem item, int index) {
        File file = photoFile(item, index);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getPath();
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e);
            return null;
        }
    }

    private static File photoFile(OrdersHistoryItem item, int index) {
        return new File(new File(TaxophoneApplication.instance().getCacheDir(), "history_photos"), item.getOrderId() + "_" + index + ".jpg");
    }

    /** The name of the tariff with this id, as the tariffs list has it; null when it has none. */
    public String getCrewTypeName(int crewTypeId) {
        return CrewTypeManager.getInstance().getCrewTypeNames().get(crewTypeId);
    }

    /** Forgets the loaded orders and crews. */
    public void clearCache() {
        orders = null;
        lastItem = null;
        crews.clear();
    }

    /**
     * The past order whose details (and map) are open: the history's current item.
     */
    public OrdersHistoryItem getSelectedHistoryItem() {
        return currentItem;
    }

    public void setSelectedHistoryItem(OrdersHistoryItem item) {
        currentItem = item;
    }
}
