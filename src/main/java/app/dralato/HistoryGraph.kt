// Stands in for the application graph's TaxophoneApplication.getAppComponent() until that graph is in the build (a member of that name then wins over this extension).
package app.dralato

import analytics.Analytics
import app.crew.CrewTypeManager
import app.imagecache.ImageCache
import app.order.OrderManager
import clientinfo.ClientInfoProvider
import config.AppConfig
import logging.ErrorReporter
import preferences.AppPreferences
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import session.AppSession
import time.TimeProvider

internal fun TaxophoneApplication.getAppComponent(): HistoryGraph = HistoryGraph

/**
 * Fills the presenter with the app's singletons, the same eleven the application graph binds.
 */
internal object HistoryGraph {
    fun injectOrdersHistoryPresenter(target: OrdersHistoryPresenter) {
        PresenterMembersInjector.setAnalytics(target, Analytics.getInstance())
        PresenterMembersInjector.setMapManager(target, AppSession.getInstance())
        PresenterMembersInjector.setLogger(target, ErrorReporter.getInstance())
        PresenterMembersInjector.setClientInfoProvider(target, ClientInfoProvider.getInstance())
        PresenterMembersInjector.setNavigator(target, AppConfig.getInstance())
        PresenterMembersInjector.setOrderStateProvider(target, AppPreferences.getInstance())
        PresenterMembersInjector.setSavedAddressesProvider(target, SavedAddressesProvider.getInstance())
        PresenterMembersInjector.setLocationManager(target, TimeProvider.getInstance())
        PresenterMembersInjector.setRepository(target, ImageCache.getInstance())
        PresenterMembersInjector.setOrdersProvider(target, OrderManager.getInstance())
        PresenterMembersInjector.setTariffManager(target, CrewTypeManager.getInstance())
    }
}
