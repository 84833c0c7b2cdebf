package app.di2;

import app.dralato.OrdersHistoryPresenter;

/**
 * The application component: one inject method per target, each filling the target's members with
 * the app's singletons. AppComponents implements it once all its targets compile; until then
 * SingletonComponent does.
 */
public interface AppComponent {

    void injectOrdersHistoryPresenter(OrdersHistoryPresenter target);

    void injectSpecialTransportBundleInfoView(ru.zenrenix.taxophone.ui.bundles_history.views.SpecialTransportBundleInfoView2 view);
}
