// Stands in for AppComponents, the generated application graph, which stays out of the build until all its targets compile: each method fills the target as AppComponents' does, from the singletons its providers hand out.
package app.di2;

import analytics.Analytics;
import app.crew.CrewTypeManager;
import app.dralato.OrdersHistoryPresenter;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.ContextBinder;
import app.binders.OrdersHistoryContextBinder;
import ru.zenrenix.taxophone.TaxophoneApplication;
import app.dralato.PresenterMembersInjector;
import app.imagecache.ImageCache;
import app.order.OrderManager;
import clientinfo.ClientInfoProvider;
import config.AppConfig;
import logging.ErrorReporter;
import preferences.AppPreferences;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import session.AppSession;
import time.TimeProvider;

public final class SingletonComponent implements AppComponent {

    @Override
    public void injectOrdersHistoryPresenter(OrdersHistoryPresenter target) {
        PresenterMembersInjector.setAnalytics(target, Analytics.getInstance());
        PresenterMembersInjector.setMapManager(target, AppSession.getInstance());
        PresenterMembersInjector.setLogger(target, ErrorReporter.getInstance());
        PresenterMembersInjector.setClientInfoProvider(target, ClientInfoProvider.getInstance());
        PresenterMembersInjector.setNavigator(target, AppConfig.getInstance());
        PresenterMembersInjector.setOrderStateProvider(target, AppPreferences.getInstance());
        PresenterMembersInjector.setSavedAddressesProvider(target, SavedAddressesProvider.getInstance());
        PresenterMembersInjector.setLocationManager(target, TimeProvider.getInstance());
        PresenterMembersInjector.setRepository(target, ImageCache.getInstance());
        PresenterMembersInjector.setOrdersProvider(target, OrderManager.getInstance());
        PresenterMembersInjector.setTariffManager(target, CrewTypeManager.getInstance());
    }

    @Override
    public void injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter target) {
        ContextBinder.setContext(target, TaxophoneApplication.getInstance());
    }

    @Override
    public void injectOrdersHistoryFinishOrderChoiceAdapter(
            ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter target) {
        OrdersHistoryContextBinder.setContext(target, TaxophoneApplication.getInstance());
    }
}
