package app.di3;

import app.order.OrderManager;

import dagger.internal.Factory;

/**
 * Provide factory for OrderModule: each get() asks the module again; the component caches the result.
 */
public final class ModuleOrderRepo implements Factory<OrderManager> {
    private final OrderModule module;

    private ModuleOrderRepo(OrderModule module) {
        this.module = module;
    }

    @Override
    public OrderManager get() {
        return module.provideOrderManager();
    }

    public static ModuleOrderRepo create(OrderModule module) {
        return new ModuleOrderRepo(module);
    }
}
