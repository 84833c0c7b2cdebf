package session;

import android.location.Location;

import application.ApplicationProvider;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import vtm.VtmGroupProvider;

/**
 * What the running app knows about its session with the orders history screens: whether it works
 * with a company and is online, and the last crew position a chat message showed.
 */
public class AppSession {
    private static final AppSession instance = new AppSession();

    private volatile Location crewLocation;
    private volatile OrdersHistoryItem lastOrder;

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
    public OrdersHistoryItem getLastOrder() {
        return lastOrder;
    }

    public void setLastOrder(OrdersHistoryItem order) {
        lastOrder = order;
    }

    private volatile OrdersHistoryItem selectedHistoryItem;

    /**
     * The past order whose details (and map) are open.
     */
    public OrdersHistoryItem getSelectedHistoryItem() {
        return selectedHistoryItem;
    }

    public void setSelectedHistoryItem(OrdersHistoryItem item) {
        selectedHistoryItem = item;
    }
}
