package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import app.dralato.OrdersHistoryPresenter;
import app.dralato.OrdersHistoryView;
import app.dralato.OrdersListView;

import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryContentView;

/**
 * Hands the orders history screen a new presenter and a new content view, both made on the
 * screen's context.
 */
@Module
public class OrdersHistoryModule {
    private final Context context;

    public OrdersHistoryModule(Context context) {
        this.context = context;
    }

    @Provides
    public OrdersHistoryView providePresenter() {
        return new OrdersHistoryPresenter(context);
    }

    @Provides
    public OrdersListView provideView() {
        return new OrdersHistoryContentView(context);
    }
}
