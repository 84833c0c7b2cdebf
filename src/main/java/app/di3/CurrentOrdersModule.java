package app.di3;

import android.content.Context;

import currentorders.CurrentOrdersPresenter;
import currentorders.CurrentOrdersPresenterContract;
import currentorders.CurrentOrdersViewContract;

import dagger.Module;
import dagger.Provides;

import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersView;

/**
 * Hands the current orders screen a new presenter and a new list view made on the screen's context.
 */
@Module
public class CurrentOrdersModule {
    private final Context context;

    public CurrentOrdersModule(Context context) {
        this.context = context;
    }

    @Provides
    public CurrentOrdersPresenterContract providePresenter() {
        return new CurrentOrdersPresenter();
    }

    @Provides
    public CurrentOrdersViewContract provideView() {
        return new CurrentOrdersView(context);
    }
}
