/*
 * Keeps the client's orders in one process-wide cache keyed by order id, plus the id of the order
 * the user selected. updateOrders rebuilds the whole map from a list of server responses and
 * carries the selected order's client-side data over to its new instance. selectOrder may insert a
 * placeholder order so that the selection resolves before the next refresh. The other methods read
 * or prune the map; only instance creation is synchronized.
 */
package app.order2;

import android.location.Location;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import app.order.OrderManager;
import app.payment.PaymentManager;
import app.address3.AddressData;
import mapmodel.GeoPoint2;
import ni.PriceInfo;

public class OrderCache {
    private static OrderCache instance = null;

    /**
     * Creates the cache lazily; the second null check inside the class lock keeps two racing first
     * calls from making two instances.
     */
    public static OrderCache getInstance() {
        if (instance == null) {
            synchronized (OrderCache.class) {
                if (instance == null) {
                    instance = new OrderCache();
                }
            }
        }
        return instance;
    }

    private final LongSparseArray<Order> orders = new LongSparseArray<Order>();
    /**
     * Null means nothing is selected. The id can outlive its order, since updateOrders keeps it
     * even when the order is gone, and getSelectedOrder then returns null.
     */
    private Long selectedId;

    private OrderCache() {
    }

    public void clearSelection() {
        selectedId = null;
    }

    public Order getSelectedOrder() {
        if (selectedId == null) {
            return null;
        } else {
            return orders.get(selectedId);
        }
    }

    /**
     * LongSparseArray keeps its keys sorted, so the list comes in ascending order id.
     */
    public List<Order> getAllOrders() {
        List<Order> list = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            list.add(orders.valueAt(i));
        }
        return list;
    }

    public List<Order> getCompletedOrders() {
        List<Order> list = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            Order order = orders.valueAt(i);

            if (order != null && order.isCompleted()) {
                list.add(order);
            }
        }
        return list;
    }

    /**
     * The orders still going on.
     */
    public List<Order> getActiveOrders() {
        List<Order> list = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            Order order = orders.valueAt(i);
            if (order != null && !order.isCompleted()) {
                list.add(order);
            }
        }
        return list;
    }

    /**
     * Forgets every order and the selection.
     */
    public void clear() {
        orders.clear();
        selectedId = null;
    }

    public void removeOrder(Order order) {
        if (order == null) {
            return;
        }

        long orderId = order.getOrderId();
        // Clears the selection only when it points at the removed order.
        if (selectedId != null && selectedId == orderId) {
            selectedId = null;
        }

        orders.remove(orderId);
    }

    /**
     * Replaces cached orders, keeping client-side data of the selected order
     *
     * @param allOrders incoming orders
     */
    public void updateOrders(List<OrderForStateResponse> allOrders) {
        // Reads the selected order's client-side fields before clear(), which drops that instance.
        Order oldSelectedOrder = getSelectedOrder();

        long oldSelectedId = -1;
        PriceInfo pricing = null;
        Location pickupLocation = null;
        List<Integer> refusedIds = null;
        GeoPoint2[] crews = null;
        Location crewLocation = null;
        if (oldSelectedOrder != null) {
            oldSelectedId = getSelectedOrder().getOrderId();
            pricing = getSelectedOrder().getPricing();
            pickupLocation = getSelectedOrder().getPickupLocation();
            refusedIds = getSelectedOrder().getRefusedIds();
            crews = getSelectedOrder().getCrews();
            crewLocation = getSelectedOrder().getCrewLocation();
        }
        orders.clear();

        for (OrderForStateResponse item : allOrders) {
            Order order = new Order(item);
            if (oldSelectedId != -1 && order.getOrderId() == oldSelectedId) {
                order.setPricing(pricing);
                order.setPickupLocation(pickupLocation);
                order.setCrewLocation(crewLocation);
                // An empty old list is not copied; the new order keeps its own empty list anyway.
                if (refusedIds != null && !refusedIds.isEmpty()) {
                    order.setRefusedIds(refusedIds);
                }
                order.setCrews(crews);
                // The selected order's fare split (a changed payment too) reaches the payment options its details read, the order
                // cached first: the options read its chosen card under its id.
                if (item.getCostInfo() != null) {
                    orders.put(order.getOrderId(), order);
                    PaymentManager.getInstance().getPaymentOptions().applyAutoPayment(item.getCostInfo(), item.getAutoPayment(), null);
                }
            }
            // Every order, not only the selected one, gets its visibility from OrderManager
            // comparing it with the old selected order, which may be null.
            order.setVisible(OrderManager.getInstance().hasAddressesChanged(oldSelectedOrder, order));
            // A later response with the same id replaces an earlier one.
            orders.put(order.getOrderId(), order);
        }
    }

    public void addOrder(Order order) {
        orders.put(order.getOrderId(), order);
    }

    public void selectOrder(long id, int clientId, List<AddressData> points) {
        selectedId = id;
        // Acts only when the id is not cached; an order already cached keeps its data and ignores
        // clientId and points.
        if (getSelectedOrder() == null) {
            Order order = new Order();
            order.setOrderId(id);
            order.setClientId(clientId);
            if (points != null)
                order.setRoutePoints(points);
            addOrder(order); // создаем заглушку до очередной загрузки заказов
        }
    }

}
