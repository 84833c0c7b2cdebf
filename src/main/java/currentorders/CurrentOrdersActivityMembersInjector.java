/*
 * Gives the current orders activity its presenter and its view by writing them straight into the
 * activity's fields, one static method for each.
 */
package currentorders;

import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

public final class CurrentOrdersActivityMembersInjector {

  public static void injectPrimary(CurrentOrdersActivity target, CurrentOrdersPresenterContract object) {
    target.presenter = object;
  }

  public static void injectSecondary(CurrentOrdersActivity target, CurrentOrdersViewContract object) {
    target.view = object;
  }
}
