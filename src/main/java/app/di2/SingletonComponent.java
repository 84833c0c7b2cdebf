// Stands in for AppComponents, the generated application graph, which stays out of the build until all its targets compile: each method fills the target as AppComponents' does, from the singletons its providers hand out.
package app.di2;

import analytics.Analytics;
import app.about.AboutPresenter;
import app.about.AboutPresenterInjector;
import app.chatlinks.ChatLinksPresenter;
import app.chatlinks.ChatLinksPresenterInjector;
import app.crew.CrewTypeManager;
import app.dralato.OrdersHistoryPresenter;
import app.dralato.PresenterMembersInjector;
import app.guides.GuidesPresenter;
import app.guides.GuidesPresenterInjector;
import guides.GuidesProvider;
import network.DataProvider;
import app.tariffs.DependencyInjector;
import app.tariffs.TariffsPresenter;
import auth.AuthStorage;
import vtm.VtmGroupProvider;
import app.imagecache.ImageCache;
import app.imagepicker.ImagePickerInjector;
import app.imagepicker.ImagePickerPresenter;
import app.address.AddressRepository;
import app.news.NewsAdapter;
import app.news.NewsPresenterAccessor;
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
    public void injectTariffsPresenter(TariffsPresenter target) {
        DependencyInjector.injectRepository(target, VtmGroupProvider.getInstance());
        DependencyInjector.injectPreferences(target, AuthStorage.getInstance());
        DependencyInjector.injectFormState(target, Analytics.getInstance());
        DependencyInjector.injectLogger(target, ErrorReporter.getInstance());
    }

    @Override
    public void injectChatLinksPresenter(ChatLinksPresenter target) {
        ChatLinksPresenterInjector.setVtmGroupProvider(target, VtmGroupProvider.getInstance());
        ChatLinksPresenterInjector.setAuthStorage(target, AuthStorage.getInstance());
        ChatLinksPresenterInjector.setAnalytics(target, Analytics.getInstance());
    }

    @Override
    public void injectAboutPresenter(AboutPresenter target) {
        AboutPresenterInjector.setVtmGroupProvider(target, VtmGroupProvider.getInstance());
        AboutPresenterInjector.setAuthStorage(target, AuthStorage.getInstance());
        AboutPresenterInjector.setContentRepository(target, GuidesProvider.getInstance());
        AboutPresenterInjector.setErrorReporter(target, ErrorReporter.getInstance());
        AboutPresenterInjector.setAnalytics(target, Analytics.getInstance());
        AboutPresenterInjector.setDataProvider(target, DataProvider.getInstance());
    }

    @Override
    public void injectGuidesPresenter(GuidesPresenter target) {
        GuidesPresenterInjector.setContentRepository(target, GuidesProvider.getInstance());
        GuidesPresenterInjector.setAnalytics(target, Analytics.getInstance());
    }

    @Override
    public void injectImagePickerPresenter(ImagePickerPresenter target) {
        ImagePickerInjector.setAnalytics(target, Analytics.getInstance());
        ImagePickerInjector.setLoggingProvider(target, ErrorReporter.getInstance());
        ImagePickerInjector.setImageCache(target, ImageCache.getInstance());
    }

    @Override
    public void injectNewsAdapter(NewsAdapter view) {
        NewsPresenterAccessor.injectLocaleProvider(view, AddressRepository.getInstance());
        NewsPresenterAccessor.injectLoggingProvider(view, ErrorReporter.getInstance());
    }
}
