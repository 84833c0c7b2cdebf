/*
 * Static helpers that write injected objects straight into OrdersHistoryActivity fields: the
 * OrdersHistoryView goes to presenter and the OrdersListView goes to view.
 */
package app.dralato;

import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

public final class ActivityMembersInjector {
    public static void setHistoryView(OrdersHistoryActivity ordersHistoryActivity, OrdersHistoryView ordersHistoryView) {
        ordersHistoryActivity.presenter = ordersHistoryView;
    }

    public static void setOrdersListView(OrdersHistoryActivity ordersHistoryActivity, OrdersListView ordersListView) {
        ordersHistoryActivity.view = ordersListView;
    }
}
