package ek;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * Picks the past orders a history tab and its family filter show.
 */
public class HistorySorter {

    /**
     * finished picks the finished orders (the first tab), otherwise the cancelled ones. filter 0
     * keeps every order, 1 the owner's own ones and 2 the family members' ones.
     */
    public ArrayList<OrdersHistoryItem> filter(int filter, boolean finished, List<OrdersHistoryItem> items) {
        ArrayList<OrdersHistoryItem> result = new ArrayList<>();
        for (OrdersHistoryItem item : items) {
            boolean inTab = finished ? item.isFinished() : item.isAborted();
            boolean inFilter = filter == 0 || (filter == 2) == item.isFamilyMemberOrder();
            if (inTab && inFilter) {
                result.add(item);
            }
        }
        return result;
    }
}
