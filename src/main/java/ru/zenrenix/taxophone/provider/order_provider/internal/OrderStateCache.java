package ru.zenrenix.taxophone.provider.order_provider.internal;

import app.order.OrderManager;
import app.order2.Order;

/**
 * Remembers the car last seen on the current order, to tell when another one took it.
 */
public class OrderStateCache {
    private int lastCrewId;

    /**
     * True when the order's car differs from the one seen on the previous call.
     */
    public Boolean isCrewChanged() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        int crewId = order != null && order.getSourcePoint() != null ? order.getSourcePoint().getId() : 0;
        boolean changed = crewId != lastCrewId;
        lastCrewId = crewId;
        return changed;
    }
}
