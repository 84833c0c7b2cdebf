/*
 * Contract through which a CurrentOrdersActivity receives its injected members.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

public interface CurrentOrdersActivityInjector {

    void inject(CurrentOrdersActivity activity);

}
