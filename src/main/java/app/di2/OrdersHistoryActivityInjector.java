/*
 * Declares injection into the orders history activity.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

public interface OrdersHistoryActivityInjector {
  void inject(OrdersHistoryActivity activity);
}
