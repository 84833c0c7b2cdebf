package app.di3;

import app.dralato.OrdersListView;

/**
 * Provide factory for OrdersHistoryModule's view: every call asks the module for a new one.
 */
public final class OrdersHistoryViewFactory {
    private OrdersHistoryViewFactory() {
    }

    public static OrdersListView create(OrdersHistoryModule module) {
        return module.provideView();
    }
}
