/*
 * Gives the orders history FinishOrderChoiceAdapter its Context by writing the adapter's field
 * directly.
 */
package app.binders;

import android.content.Context;

import ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter;

public final class OrdersHistoryContextBinder {
    public static void setContext(FinishOrderChoiceAdapter adapter, Context context) {
        adapter.context = context;
    }
}
