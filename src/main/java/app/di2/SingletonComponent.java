// Stands in for AppComponents, the generated application graph, which stays out of the build until all its targets compile: each method fills the target as AppComponents' does, from the singletons its providers hand out.
package app.di2;

import analytics.Analytics;
import app.chatlinks.ChatLinksPresenter;
import app.chatlinks.ChatLinksPresenterInjector;
import app.crew.CrewTypeManager;
import app.dralato.OrdersHistoryPresenter;
import app.dralato.PresenterMembersInjector;
import app.imagecache.ImageCache;
import app.imagepicker.ImagePickerInjector;
import app.imagepicker.ImagePickerPresenter;
import app.order.OrderManager;
import auth.AuthStorage;
import clientinfo.ClientInfoProvider;
import config.AppConfig;
import logging.ErrorReporter;
import preferences.AppPreferences;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import session.AppSession;
import time.TimeProvider;
import vtm.VtmGroupProvider;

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
    public void injectChatLinksPresenter(ChatLinksPresenter target) {
        ChatLinksPresenterInjector.setVtmGroupProvider(target, VtmGroupProvider.getInstance());
        ChatLinksPresenterInjector.setAuthStorage(target, AuthStorage.getInstance());
        ChatLinksPresenterInjector.setAnalytics(target, Analytics.getInstance());
    }

    @Override
    public void injectImagePickerPresenter(ImagePickerPresenter target) {
        ImagePickerInjector.setAnalytics(target, Analytics.getInstance());
        ImagePickerInjector.setLoggingProvider(target, ErrorReporter.getInstance());
        ImagePickerInjector.setImageCache(target, ImageCache.getInstance());
    }
}
