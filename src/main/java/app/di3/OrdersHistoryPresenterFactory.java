package app.di3;

import app.dralato.OrdersHistoryView;

/**
 * Provide factory for OrdersHistoryModule's presenter: every call asks the module for a new one.
 */
public final class OrdersHistoryPresenterFactory {
    private OrdersHistoryPresenterFactory() {
    }

    public static OrdersHistoryView create(OrdersHistoryModule module) {
        return module.providePresenter();
    }
}
