/*
 * Builds the injector for the orders history activity. The builder takes one required module, and
 * each inject call creates two objects from that module's factories and sets them on the activity
 * through ActivityMembersInjector.
 */
package app.di2;

import app.di3.OrdersHistoryModule;
import app.di3.OrdersHistoryPresenterFactory;
import app.di3.OrdersHistoryViewFactory;

import app.dralato.ActivityMembersInjector;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

public final class OrdersHistoryActivityComponent {

  public static OrdersHistoryActivityComponentBuilder builder() {
    return new OrdersHistoryActivityComponentBuilder();
  }

  public static final class OrdersHistoryActivityComponentBuilder {
    private OrdersHistoryModule module;

    private OrdersHistoryActivityComponentBuilder() {
    }

    public OrdersHistoryActivityComponentBuilder setModule(OrdersHistoryModule module) {
      // Rejects a null module with a NullPointerException.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public OrdersHistoryActivityInjector build() {
      // Throws an IllegalStateException if setModule was not called first, so inject always has a
      // module to draw from.
      Preconditions.checkBuilderRequirement(module, OrdersHistoryModule.class);
      return new OrdersHistoryActivityComponentImpl(module);
    }
  }

  private static final class OrdersHistoryActivityComponentImpl
      implements OrdersHistoryActivityInjector {
    private final OrdersHistoryModule module;

    private final OrdersHistoryActivityComponentImpl self = this;

    private OrdersHistoryActivityComponentImpl(OrdersHistoryModule moduleParam) {
      this.module = moduleParam;
    }

    /**
     * The presenter factory's result is set through setHistoryView and the view factory's through
     * setOrdersListView. Both factories are called on each inject.
     */
    private OrdersHistoryActivity injectOrdersHistoryActivity(OrdersHistoryActivity instance) {
      ActivityMembersInjector.setHistoryView(instance, OrdersHistoryPresenterFactory.create(module));
      ActivityMembersInjector.setOrdersListView(instance, OrdersHistoryViewFactory.create(module));
      return instance;
    }

    @Override
    public void inject(OrdersHistoryActivity activity) {
      injectOrdersHistoryActivity(activity);
    }
  }
}
