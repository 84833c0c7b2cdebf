package ek;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import app.history.OrderRestorer;
import app.order.OrderManager;
import app.order2.PreliminaryOrder;
import app.util.DateParser;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import session.AppSession;

/**
 * What the history screens do with a past order: repeat it (forward or back) as the new order,
 * and what its detail screen offers.
 */
public class OrderHelper {
    private final OrderRestorer restorer = new OrderRestorer();

    /**
     * An order of the client's is going on, so a new one is added beside it.
     */
    public boolean hasActiveOrder() {
        return OrderManager.getInstance().hasOrders();
    }

    /**
     * Makes the past order the new order's draft: its account, tariff, route (back to front when
     * not forward), payment and options. It is a taxi order, and the history selection ends.
     */
    public void fillOrder(OrdersHistoryItem item, boolean forward, AppSession session, AppPreferences preferences) {
        preferences.setSpecialTransportRequested(false);
        restorer.restoreClientInfo(item);
        restorer.restoreCrewType(item);
        restorer.restoreAddresses(item, forward);
        if (forward) {
            restorer.restoreRouteFromTitle(item);
        }
        restorer.restorePaymentMethod(item);
        restorer.restorePaymentOptions(item);
        restorer.restoreRequirements(item);
        session.clearSelection();
    }

    /**
     * Feedback is left on a finished order, and not when the screen was opened on the order just
     * finished (start mode), whose own screen asks for it.
     */
    public boolean canLeaveFeedback(OrdersHistoryItem item, boolean startMode) {
        return item != null && item.isFinished() && !startMode;
    }

    /**
     * The feedback being written has options chosen.
     */
    public boolean hasFeedbackChanges(OrderManager orderManager) {
        PreliminaryOrder feedback = orderManager.getPreliminaryOrder();
        return feedback != null && feedback.getOptions() != null && !feedback.getOptions().isEmpty();
    }

    /**
     * When the order finished, as the detail screen's subtitle; empty when unknown.
     */
    public String getSubtitle(OrdersHistoryItem item) {
        Date finished = item != null && item.getFinishTime() != null ? DateParser.parse(item.getFinishTime()) : null;
        return finished != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(finished) : "";
    }

    /**
     * The position of the order with the item's id in the list; -1 when it is not there.
     */
    public int indexOf(OrdersHistoryItem item, List<OrdersHistoryItem> orders) {
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getOrderId() == item.getOrderId()) {
                return i;
            }
        }
        return -1;
    }
}
