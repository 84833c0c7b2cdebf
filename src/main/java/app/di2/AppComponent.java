package app.di2;

import app.dralato.OrdersHistoryPresenter;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;

/**
 * The application component: one inject method per target, each filling the target's members with
 * the app's singletons. AppComponents implements it once all its targets compile; until then
 * SingletonComponent does.
 */
public interface AppComponent {

    void injectOrdersHistoryPresenter(OrdersHistoryPresenter target);

    void injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter target);

    void injectOrdersHistoryFinishOrderChoiceAdapter(
            ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter target);
}
