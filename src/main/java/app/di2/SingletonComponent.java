// Stands in for AppComponents, the generated application graph, which stays out of the build until all its targets compile: each method fills the target as AppComponents' does, from the singletons its providers hand out.
package app.di2;

import app.family.FamilyFragmentInjector;
import app.family.FamilyMembersPresenter;
import account.delete.AccountDeletePresenter;
import account.delete.AccountDeletePresenterInjector;
import analytics.Analytics;
import app.address.AddressRepository;
import app.balancedetail.BalanceDetailAdapterInjector;
import app.balancedetail.presenter.BalanceDetailPresenter;
import app.balancedetail.presenter.BalanceDetailPresenterInjector;
import app.about.AboutPresenter;
import app.about.AboutPresenterInjector;
import app.chatlinks.ChatLinksPresenter;
import app.chatlinks.ChatLinksPresenterInjector;
import app.crew.CrewTypeManager;
import app.dralato.OrdersHistoryPresenter;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.ContextBinder;
import app.binders.OrdersHistoryContextBinder;
import ru.zenrenix.taxophone.TaxophoneApplication;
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
import app.payment.PaymentManager;
import application.ApplicationProvider;
import auth.AuthStorage;
import clientinfo.ClientInfoProvider;
import config.AppConfig;
import logging.ErrorReporter;
import preferences.AppPreferences;
import profile.ProfilePresenter;
import profile.ProfilePresenterInjector;
import promo.PromoManager;
import push.PushHelper;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import session.AppSession;
import settings.AppSettings;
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
    public void injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter target) {
        ContextBinder.setContext(target, TaxophoneApplication.getInstance());
    }

    @Override
    public void injectProfilePresenter(ProfilePresenter target) {
        ProfilePresenterInjector.setSettings(target, AppSettings.getInstance());
        ProfilePresenterInjector.setClientInfoProvider(target, ClientInfoProvider.getInstance());
        ProfilePresenterInjector.setAnalyticsProvider(target, Analytics.getInstance());
        ProfilePresenterInjector.setLoggingProvider(target, ErrorReporter.getInstance());
        ProfilePresenterInjector.setPaymentProvider(target, PaymentManager.getInstance());
        ProfilePresenterInjector.setPromotionProvider(target, PromoManager.getInstance());
        ProfilePresenterInjector.setPushProvider(target, PushHelper.getInstance());
        ProfilePresenterInjector.setVtmGroupProvider(target, VtmGroupProvider.getInstance());
        ProfilePresenterInjector.setApplicationProvider(target, ApplicationProvider.getInstance());
    }

    @Override
    public void injectAccountDeletePresenter(AccountDeletePresenter target) {
        AccountDeletePresenterInjector.setAnalytics(target, Analytics.getInstance());
        AccountDeletePresenterInjector.setSettings(target, AppSettings.getInstance());
        AccountDeletePresenterInjector.setErrorReporter(target, ErrorReporter.getInstance());
        AccountDeletePresenterInjector.setClientInfoProvider(target, ClientInfoProvider.getInstance());
        AccountDeletePresenterInjector.setApplicationProvider(target, ApplicationProvider.getInstance());
        AccountDeletePresenterInjector.setPaymentManager(target, PaymentManager.getInstance());
    }

    @Override
    public void injectBalanceDetailAdapter(BalanceDetailAdapter view) {
        BalanceDetailAdapterInjector.setAddressRepository(view, AddressRepository.getInstance());
        BalanceDetailAdapterInjector.setErrorReporter(view, ErrorReporter.getInstance());
        BalanceDetailAdapterInjector.setPaymentManager(view, PaymentManager.getInstance());
        BalanceDetailAdapterInjector.setContext(view, TaxophoneApplication.appContext);
    }

    @Override
    public void injectBalanceDetailPresenter(BalanceDetailPresenter target) {
        BalanceDetailPresenterInjector.setAnalytics(target, Analytics.getInstance());
        BalanceDetailPresenterInjector.setSettings(target, AppSettings.getInstance());
        BalanceDetailPresenterInjector.setClientInfoProvider(target, ClientInfoProvider.getInstance());
        BalanceDetailPresenterInjector.setErrorReporter(target, ErrorReporter.getInstance());
        BalanceDetailPresenterInjector.setPushHelper(target, PushHelper.getInstance());
    }

    @Override
    public void injectSpecialTransportBundleInfoView(ru.zenrenix.taxophone.ui.bundles_history.views.SpecialTransportBundleInfoView2 view) {
        app.views.inject.SpecialTransportBundleInfoInjector.injectTimeProvider(view, TimeProvider.getInstance());
        app.views.inject.SpecialTransportBundleInfoInjector.injectAddressRepository(view, app.address.AddressRepository.getInstance());
    }

    @Override
    public void injectFamilyMembersPresenter(FamilyMembersPresenter target) {
        FamilyFragmentInjector.injectModel(target, Analytics.getInstance());
        FamilyFragmentInjector.injectDataSource(target, ClientInfoProvider.getInstance());
        FamilyFragmentInjector.injectPresenter(target, AppSettings.getInstance());
        FamilyFragmentInjector.injectLogger(target, ErrorReporter.getInstance());
        FamilyFragmentInjector.injectRouter(target, ApplicationProvider.getInstance());
        FamilyFragmentInjector.injectNavigator(target, PaymentManager.getInstance());
        FamilyFragmentInjector.injectScheduler(target, OrderManager.getInstance());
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

    @Override
    public void injectFavoriteAddressesPresenter(addresses.FavoriteAddressesPresenter target) {
        addresses.FavoriteFieldBinder.setLogger(target, ErrorReporter.getInstance());
        addresses.FavoriteFieldBinder.setNavigator(target, Analytics.getInstance());
        addresses.FavoriteFieldBinder.setSavedAddressesProvider(target, SavedAddressesProvider.getInstance());
        addresses.FavoriteFieldBinder.setSession(target, OrderManager.getInstance());
        addresses.FavoriteFieldBinder.setLocationProvider(target, app.service.ServiceState.getInstance());
        addresses.FavoriteFieldBinder.setSettings(target, AppPreferences.getInstance());
    }

    @Override
    public void injectRequirementsAdapter(ru.zenrenix.taxophone.view.adapters.RequirementsAdapter view) {
        ru.zenrenix.taxophone.view.adapters.RequirementsAdapterInjector.setContext(view, TaxophoneApplication.appContext);
    }

    @Override
    public void injectOrdersHistoryFinishOrderChoiceAdapter(
            ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter target) {
        OrdersHistoryContextBinder.setContext(target, TaxophoneApplication.getInstance());
    }

    @Override
    public void injectNewsPresenter(app.news.NewsPresenter target) {
        app.news.NewsScreenAccessor.injectLogger(target, ErrorReporter.getInstance());
        app.news.NewsScreenAccessor.injectSorter(target, news.NewsProvider.getInstance());
        app.news.NewsScreenAccessor.injectClock(target, VtmGroupProvider.getInstance());
        app.news.NewsScreenAccessor.injectFilter(target, Analytics.getInstance());
        app.news.NewsScreenAccessor.injectPrefs(target, GuidesProvider.getInstance());
        app.news.NewsScreenAccessor.injectTimer(target, PushHelper.getInstance());
        app.news.NewsScreenAccessor.injectRouter(target, location.LocationProvider.getInstance());
        app.news.NewsScreenAccessor.injectCache(target, OrderManager.getInstance());
    }

    @Override
    public void injectMenuSpecTransportAttrsListView(
            ru.zenrenix.taxophone.ui.bundles_history.views.MenuSpecTransportAttrsListView2 view) {
        app.views.inject.MenuSpecTransportInjector.injectRequirements(view, requirements.RequirementsManager.getInstance());
        app.views.inject.MenuSpecTransportInjector.injectPreferences(view, AppPreferences.getInstance());
    }

    @Override
    public void injectTopUpPresenter(app.payment3.TopUpPresenter target) {
        app.payment3.OrderFieldSetters.setPaymentState(target, Analytics.getInstance());
        app.payment3.OrderFieldSetters.setBalance(target, ClientInfoProvider.getInstance());
        app.payment3.OrderFieldSetters.setPaymentMethods(target, ErrorReporter.getInstance());
        app.payment3.OrderFieldSetters.setPaymentOptions(target, PaymentManager.getInstance());
        app.payment3.OrderFieldSetters.setSettings(target, OrderManager.getInstance());
    }

    @Override
    public void injectAddCardPresenter(ui.AddCardPresenter target) {
        ui.FieldInjector.setSettings(target, Analytics.getInstance());
        ui.FieldInjector.setSession(target, PaymentManager.getInstance());
        ui.FieldInjector.setLogger(target, ErrorReporter.getInstance());
    }

    @Override
    public void injectRenviLorPresenter(renvilor.RenviLorPresenter target) {
        renvilor.BundleDetailBinder.setBundleCallback(target, AppPreferences.getInstance());
        renvilor.BundleDetailBinder.setBundleStore(target, Analytics.getInstance());
        renvilor.BundleDetailBinder.setBundleFilter(target, ErrorReporter.getInstance());
        renvilor.BundleDetailBinder.setBundleProvider(target, OrderManager.getInstance());
        renvilor.BundleDetailBinder.setBundleListener(target, TimeProvider.getInstance());
    }
}
