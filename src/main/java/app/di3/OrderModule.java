package app.di3;

import app.order.OrderManager;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one OrderManager it was built with.
 */
@Module
public class OrderModule {
    private final OrderManager orderManager;

    public OrderModule(OrderManager orderManager) {
        this.orderManager = orderManager;
    }

    @Provides
    OrderManager provideOrderManager() {
        return orderManager;
    }
}
