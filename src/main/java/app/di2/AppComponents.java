/*
 * Builds one object graph for the app with Dagger. A Builder collects 33 module objects, and
 * build() refuses to go on while any of them is unset. The private AppComponentImpl turns each
 * module into a provider that creates its instance on first use and caches it. Screens, adapters,
 * views and API clients pass themselves to a public inject method, which pushes the cached
 * instances into them through static setter classes. All targets injected by one component
 * therefore share each dependency, and the order of injection only decides when an instance is
 * created, never which one a target gets.
 */
package app.di2;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.appcontext.ModuleAppContext;
import app.appcontext.ModuleAppContextProvider;

import app.di3.AddressRepositoryModule;
import app.di3.AnalyticsModule;
import app.di3.AppConfigModule;
import app.di3.AppSessionModule;
import app.di3.ApplicationModule;
import app.di3.AuthStorageModule;
import app.di3.ClientInfoModule;
import app.di3.ContentRepositoryModule;
import app.di3.CrewTypeModule;
import app.di3.DataModule;
import app.di3.AllaLinApiModule;
import app.di3.ErrorReporterModule;
import app.di3.FeedCacheModule;
import app.di3.FeedRepositoryModule;
import app.di3.GeoserviceApiModule;
import app.di3.ImageCacheModule;
import app.di3.ModuleAddress;
import app.di3.ModuleAnalytics;
import app.di3.ModuleAppConfig;
import app.di3.ModuleAppSession;
import app.di3.ModuleApplication;
import app.di3.ModuleBalance;
import app.di3.ModuleBundle;
import app.di3.ModuleBundleHistory;
import app.di3.ModuleBundleRepo;
import app.di3.ModuleCache;
import app.di3.ModuleCrew;
import app.di3.ModuleData;
import app.di3.ModuleDatabase;
import app.di3.ModuleAllaLin;
import app.di3.ModuleGeoservice;
import app.di3.ModuleLocationService;
import app.di3.ModuleNetwork;
import app.di3.ModuleOrderRepo;
import app.di3.ModulePaymentGate;
import app.di3.ModulePreferences;
import app.di3.ModulePushApi;
import app.di3.ModuleResource;
import app.di3.ModuleSavedAddresses;
import app.di3.ModuleService;
import app.di3.ModuleSession;
import app.di3.ModuleSettings;
import app.di3.ModuleSharedPrefs;
import app.di3.ModuleTaxi;
import app.di3.ModuleZenrenix;
import app.di3.ModuleTaxophoneApi;
import app.di3.ModuleUi;
import app.di3.ModuleWeb;
import app.di3.OrderModule;
import app.di3.PaymentGateModule;
import app.di3.PaymentModule;
import app.di3.PreferencesModule;
import app.di3.PromoModule;
import app.di3.PushApiModule;
import app.di3.PushHelperModule;
import app.di3.RequirementsModule;
import app.di3.SavedAddressesModule;
import app.di3.ServiceStateModule;
import app.di3.SettingsModule;
import app.di3.TaxophoneApiModule;
import app.di3.TaxophoneSecondApiModule;
import app.di3.TimeModule;
import app.di3.VtmGroupModule;
import app.di3.YandexApiModule;

import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;
import ru.zenrenix.taxophone.api.payment.PaymentGateService;
import ru.zenrenix.taxophone.api.push.PushApiService;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;
import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;
import ru.zenrenix.taxophone.api.yandex.YandexApiService;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import ru.zenrenix.taxophone.ui.bundles_history.views.MenuSpecTransportAttrsListView2;
import ru.zenrenix.taxophone.ui.bundles_history.views.SpecialTransportBundleInfoView2;
import ru.zenrenix.taxophone.view.adapters.ContextBinder;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapterInjector;

import app.binders.OrdersHistoryContextBinder;
import app.news.NewsAdapter;
import app.news.NewsPresenter;
import app.news.NewsPresenterAccessor;
import app.news.NewsScreenAccessor;
import app.about.AboutPresenter;
import app.about.AboutPresenterInjector;
import account.delete.AccountDeletePresenter;
import account.delete.AccountDeletePresenterInjector;
import ui.FieldInjector;
import ui.AddCardPresenter;
import auth2.AuthPresenter2;
import auth2.PresenterInjector;
import app.balancedetail.BalanceDetailAdapterInjector;
import app.balancedetail.presenter.BalanceDetailPresenter;
import app.balancedetail.presenter.BalanceDetailPresenterInjector;
import renvilor.RenviLorPresenter;
import renvilor.BundleDetailBinder;
import currentorders.CurrentOrdersPresenter;
import app.currentorders.CurrentOrdersPresenterInjector;
import app.family.FamilyMembersPresenter;
import app.family.FamilyFragmentInjector;
import addresses.FavoriteAddressesPresenter;
import addresses.FavoriteFieldBinder;
import profile.ProfilePresenter;
import profile.ProfilePresenterInjector;
import app.payment.PaymentManager;
import app.order.OrderManager;
import app.chatlinks.ChatLinksPresenter;
import app.chatlinks.ChatLinksPresenterInjector;
import app.payment3.TopUpPresenter;
import app.payment3.OrderFieldSetters;
import app.imagepicker.ImagePickerPresenter;
import app.imagepicker.ImagePickerInjector;
import app.guides.GuidesPresenter;
import app.guides.GuidesPresenterInjector;
import app.dralato.OrdersHistoryPresenter;
import app.dralato.PresenterMembersInjector;
import privacypolicy.PrivacyPolicyPresenter2;
import privacypolicy.MapProviderBinder;
import sharing.SharingPresenter2;
import sharing.SharingPresenterBinder;
import app.tariffs.TariffsPresenter;
import app.tariffs.DependencyInjector;
import selectlang.SelectLangPresenter;
import app.selectlang.SelectLangPresenterInjector;
import app.orderpresenter.OrderDetailsPresenter;
import app.orderpresenter.OrderDetailsPresenterInjector;
import api.ApiClient;
import app.api.ApiClientInjector;
import app.api2.ApiClientSecond;
import app.api2.ApiClientSecondInjector;
import app.yandexconsumer.YandexConsumer;
import app.yandexconsumer.YandexConsumerInjector;
import app.geoconsumer.GeoserviceConsumer;
import app.geoconsumer.GeoserviceConsumerInjector;
import app.pushconsumer.PushConsumer;
import app.pushconsumer.PushConsumerInjector;
import app.doublegisconsumer.AllaLinConsumer;
import app.doublegisconsumer.AllaLinConsumerInjector;
import app.views.inject.MenuSpecTransportInjector;
import app.views.inject.SpecialTransportBundleInfoInjector;
import app.crew.CrewTypeManager;
import requirements.RequirementsManager;
import preferences.AppPreferences;
import auth.AuthStorage;
import analytics.Analytics;
import logging.ErrorReporter;
import app.address.AddressRepository;
import settings.AppSettings;
import clientinfo.ClientInfoProvider;
import push.PushHelper;
import vtm.VtmGroupProvider;
import network.DataProvider;
import application.ApplicationProvider;
import news.NewsProvider;
import location.LocationProvider;
import promo.PromoManager;
import guides.GuidesProvider;
import app.imagecache.ImageCache;
import time.TimeProvider;
import session.AppSession;
import config.AppConfig;
import app.service.ServiceState;

/**
 * Has no instance state of its own: callers reach everything through builder() and the component
 * that build() returns.
 */
public final class AppComponents {

	/**
	 * Returns a new Builder on each call, so two callers never share module settings. Each of the
	 * 33 modules must still be set on it before build() succeeds.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Implements AppComponent with one provider field per module and routes each public inject
	 * method to a private helper that does the field assignments. An instance is only made by
	 * Builder.build(), which has already rejected any null module. As a result every provider
	 * field is assigned before the object leaves its constructor.
	 */
	private static final class AppComponentImpl implements AppComponent {
		private final AppComponentImpl selfReference = this;

		/**
		 * Hands every module straight to initialize, and the two parameter lists must stay in the
		 * same order. Every parameter has its own module type, so a misordered argument fails to
		 * compile rather than wiring the wrong module.
		 */
		private AppComponentImpl(ModuleAppContext moduleAppContext, VtmGroupModule vtmGroupModule, AuthStorageModule authStorageModule, AddressRepositoryModule addressRepositoryModule, ErrorReporterModule errorReporterModule, SettingsModule settingsModule, ClientInfoModule clientInfoModule, PushHelperModule pushHelperModule, ContentRepositoryModule contentRepositoryModule, AnalyticsModule analyticsModule, FeedRepositoryModule feedRepositoryModule, FeedCacheModule feedCacheModule, PromoModule promoModule, ApplicationModule applicationModule, PaymentModule paymentModule, OrderModule orderModule, TaxophoneApiModule taxophoneApiModule, TaxophoneSecondApiModule taxophoneSecondApiModule, ImageCacheModule imageCacheModule, PreferencesModule preferencesModule, CrewTypeModule crewTypeModule, TimeModule timeModule, RequirementsModule requirementsModule, SavedAddressesModule savedAddressesModule, ServiceStateModule serviceStateModule, GeoserviceApiModule geoserviceApiModule, PaymentGateModule paymentGateModule, PushApiModule pushApiModule, YandexApiModule yandexApiModule, AllaLinApiModule allaLinApiModule, AppSessionModule appSessionModule, AppConfigModule appConfigModule, DataModule dataModule) {
			initialize(moduleAppContext, vtmGroupModule, authStorageModule, addressRepositoryModule, errorReporterModule, settingsModule, clientInfoModule, pushHelperModule, contentRepositoryModule, analyticsModule, feedRepositoryModule, feedCacheModule, promoModule, applicationModule, paymentModule, orderModule, taxophoneApiModule, taxophoneSecondApiModule, imageCacheModule, preferencesModule, crewTypeModule, timeModule, requirementsModule, savedAddressesModule, serviceStateModule, geoserviceApiModule, paymentGateModule, pushApiModule, yandexApiModule, allaLinApiModule, appSessionModule, appConfigModule, dataModule);
		}

		// Every binding is wrapped so that its instance is created once and then reused.
		private void initialize(ModuleAppContext moduleAppContext, VtmGroupModule vtmGroupModule, AuthStorageModule authStorageModule, AddressRepositoryModule addressRepositoryModule, ErrorReporterModule errorReporterModule, SettingsModule settingsModule, ClientInfoModule clientInfoModule, PushHelperModule pushHelperModule, ContentRepositoryModule contentRepositoryModule, AnalyticsModule analyticsModule, FeedRepositoryModule feedRepositoryModule, FeedCacheModule feedCacheModule, PromoModule promoModule, ApplicationModule applicationModule, PaymentModule paymentModule, OrderModule orderModule, TaxophoneApiModule taxophoneApiModule, TaxophoneSecondApiModule taxophoneSecondApiModule, ImageCacheModule imageCacheModule, PreferencesModule preferencesModule, CrewTypeModule crewTypeModule, TimeModule timeModule, RequirementsModule requirementsModule, SavedAddressesModule savedAddressesModule, ServiceStateModule serviceStateModule, GeoserviceApiModule geoserviceApiModule, PaymentGateModule paymentGateModule, PushApiModule pushApiModule, YandexApiModule yandexApiModule, AllaLinApiModule allaLinApiModule, AppSessionModule appSessionModule, AppConfigModule appConfigModule, DataModule dataModule) {
			// Context is read only by BalanceDetailAdapter, both FinishOrderChoiceAdapter classes
			// and RequirementsAdapter. All of them receive the one Context object that
			// ModuleAppContext supplies to this component.
			this.contextProvider = DoubleCheck.provider(ModuleAppContextProvider.create(moduleAppContext));
			// The factory behind each field is picked by the module it receives, and factory names
			// do not follow module or field names. For example, VtmGroupModule feeds
			// ModuleDatabase, AuthStorageModule feeds ModuleBundle and ErrorReporterModule feeds
			// ModuleNetwork. When rebinding a dependency, trace it from the module argument. No
			// factory here takes another provider, so the order of these assignments creates no
			// dependency between them.
			this.vtmGroupProvider = DoubleCheck.provider(ModuleDatabase.create(vtmGroupModule));
			this.authStorageProvider = DoubleCheck.provider(ModuleBundle.create(authStorageModule));
			this.analyticsProvider = DoubleCheck.provider(ModuleAnalytics.create(analyticsModule));
			this.errorReporterProvider = DoubleCheck.provider(ModuleNetwork.create(errorReporterModule));
			this.addressRepositoryProvider = DoubleCheck.provider(ModulePreferences.create(addressRepositoryModule));
			this.settingsProvider = DoubleCheck.provider(ModuleSettings.create(settingsModule));
			this.clientInfoProvider = DoubleCheck.provider(ModuleUi.create(clientInfoModule));
			this.pushHelperProvider = DoubleCheck.provider(ModuleAddress.create(pushHelperModule));
			this.orderManagerProvider = DoubleCheck.provider(ModuleOrderRepo.create(orderModule));
			this.contentRepositoryProvider = DoubleCheck.provider(ModuleSession.create(contentRepositoryModule));
			// DataProvider is read only by AboutPresenter, so its instance comes into being the
			// first time an AboutPresenter is injected and otherwise never.
			this.dataProvider = DoubleCheck.provider(ModuleData.create(dataModule));
			this.applicationProvider = DoubleCheck.provider(ModuleApplication.create(applicationModule));
			this.paymentManagerProvider = DoubleCheck.provider(ModuleBundleHistory.create(paymentModule));
			this.feedRepositoryProvider = DoubleCheck.provider(ModuleLocationService.create(feedRepositoryModule));
			this.feedCacheProvider = DoubleCheck.provider(ModuleCache.create(feedCacheModule));
			this.promoManagerProvider = DoubleCheck.provider(ModuleSavedAddresses.create(promoModule));
			// Both Taxophone API providers yield TaxophoneApiService and differ only in the module
			// behind them. ApiClientSecond is the only reader of either one.
			this.taxophoneApiProvider = DoubleCheck.provider(ModuleTaxophoneApi.create(taxophoneApiModule));
			this.taxophoneSecondApiProvider = DoubleCheck.provider(ModuleZenrenix.create(taxophoneSecondApiModule));
			this.imageCacheProvider = DoubleCheck.provider(ModuleTaxi.create(imageCacheModule));
			this.preferencesProvider = DoubleCheck.provider(ModuleResource.create(preferencesModule));
			this.crewTypeManagerProvider = DoubleCheck.provider(ModuleCrew.create(crewTypeModule));
			this.timeProvider = DoubleCheck.provider(ModuleSharedPrefs.create(timeModule));
			this.requirementsManagerProvider = DoubleCheck.provider(ModuleWeb.create(requirementsModule));
			this.savedAddressesProvider = DoubleCheck.provider(ModuleBundleRepo.create(savedAddressesModule));
			this.serviceStateProvider = DoubleCheck.provider(ModuleService.create(serviceStateModule));
			this.tmGeoserviceApiServiceProvider = DoubleCheck.provider(ModuleGeoservice.create(geoserviceApiModule));
			this.paymentGateServiceProvider = DoubleCheck.provider(ModulePaymentGate.create(paymentGateModule));
			this.pushApiServiceProvider = DoubleCheck.provider(ModulePushApi.create(pushApiModule));
			this.yandexApiServiceProvider = DoubleCheck.provider(ModuleBalance.create(yandexApiModule));
			this.allaLinApiServiceProvider = DoubleCheck.provider(ModuleAllaLin.create(allaLinApiModule));
			// AppSession and AppConfig are read only by OrdersHistoryPresenter, so that
			// presenter's first injection is when these two instances are created.
			this.appSessionProvider = DoubleCheck.provider(ModuleAppSession.create(appSessionModule));
			this.appConfigProvider = DoubleCheck.provider(ModuleAppConfig.create(appConfigModule));
		}

		/**
		 * Each get() returns the component-wide instance and creates it on the first call. For
		 * example, if AboutPresenter is injected first, these six calls create VtmGroupProvider,
		 * AuthStorage, GuidesProvider, ErrorReporter, Analytics and DataProvider. A
		 * ChatLinksPresenter injected later then receives the same VtmGroupProvider, AuthStorage
		 * and Analytics objects. The instance is returned only for chaining, and the public method
		 * ignores it.
		 */
		private AboutPresenter injectAboutPresenterMembers(AboutPresenter instance) {
			AboutPresenterInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
			AboutPresenterInjector.setAuthStorage(instance, authStorageProvider.get());
			AboutPresenterInjector.setContentRepository(instance, contentRepositoryProvider.get());
			AboutPresenterInjector.setErrorReporter(instance, errorReporterProvider.get());
			AboutPresenterInjector.setAnalytics(instance, analyticsProvider.get());
			AboutPresenterInjector.setDataProvider(instance, dataProvider.get());
			return instance;
		}

		/**
		 * Shares its PaymentManager with AddCardPresenter, AuthPresenter2, BalanceDetailAdapter,
		 * CurrentOrdersPresenter, FamilyMembersPresenter, TopUpPresenter, SharingPresenter2 and
		 * ProfilePresenter. Any state that object keeps is therefore seen by all of them.
		 */
		private AccountDeletePresenter injectAccountDeletePresenterMembers(AccountDeletePresenter instance) {
			AccountDeletePresenterInjector.setAnalytics(instance, analyticsProvider.get());
			AccountDeletePresenterInjector.setSettings(instance, settingsProvider.get());
			AccountDeletePresenterInjector.setErrorReporter(instance, errorReporterProvider.get());
			AccountDeletePresenterInjector.setClientInfoProvider(instance, clientInfoProvider.get());
			AccountDeletePresenterInjector.setApplicationProvider(instance, applicationProvider.get());
			AccountDeletePresenterInjector.setPaymentManager(instance, paymentManagerProvider.get());
			return instance;
		}

		/**
		 * Values are paired by provider, not by setter name: setSettings receives the Analytics
		 * instance, setSession the PaymentManager and setLogger the ErrorReporter. Check the
		 * provider argument before moving a line here.
		 */
		private AddCardPresenter injectAddCardPresenterMembers(AddCardPresenter instance) {
			FieldInjector.setSettings(instance, analyticsProvider.get());
			FieldInjector.setSession(instance, paymentManagerProvider.get());
			FieldInjector.setLogger(instance, errorReporterProvider.get());
			return instance;
		}

		/**
		 * Ten values, paired by provider rather than by setter name. setRepository gets
		 * AppSettings, setAnalytics gets ClientInfoProvider, setResourceProvider gets
		 * AddressRepository, setNavigator gets Analytics and setLocationProvider gets
		 * VtmGroupProvider. setSettings gets ApplicationProvider and setDispatcher gets
		 * PaymentManager. Each setter's parameter type must accept its provider's type, so
		 * changing a provider here has to go with a matching setter change.
		 */
		private AuthPresenter2 injectAuthPresenterMembers(AuthPresenter2 instance) {
			PresenterInjector.setRepository(instance, settingsProvider.get());
			PresenterInjector.setAnalytics(instance, clientInfoProvider.get());
			PresenterInjector.setErrorHandler(instance, errorReporterProvider.get());
			PresenterInjector.setResourceProvider(instance, addressRepositoryProvider.get());
			PresenterInjector.setAuthProvider(instance, authStorageProvider.get());
			PresenterInjector.setNavigator(instance, analyticsProvider.get());
			PresenterInjector.setLocationProvider(instance, vtmGroupProvider.get());
			PresenterInjector.setPushHelper(instance, pushHelperProvider.get());
			PresenterInjector.setSettings(instance, applicationProvider.get());
			PresenterInjector.setDispatcher(instance, paymentManagerProvider.get());
			return instance;
		}

		/**
		 * Of the adapters that receive the Context, this is the only one also given other
		 * collaborators: AddressRepository, ErrorReporter and PaymentManager, all shared with
		 * presenters of this component.
		 */
		private BalanceDetailAdapter injectBalanceDetailAdapterMembers(BalanceDetailAdapter instance) {
			BalanceDetailAdapterInjector.setAddressRepository(instance, addressRepositoryProvider.get());
			BalanceDetailAdapterInjector.setErrorReporter(instance, errorReporterProvider.get());
			BalanceDetailAdapterInjector.setPaymentManager(instance, paymentManagerProvider.get());
			BalanceDetailAdapterInjector.setContext(instance, contextProvider.get());
			return instance;
		}

		/**
		 * All five values are also read by other screens, so injecting this presenter first only
		 * moves the moment those shared instances are created and never gives it objects of its
		 * own.
		 */
		private BalanceDetailPresenter injectBalanceDetailPresenterMembers(BalanceDetailPresenter instance) {
			BalanceDetailPresenterInjector.setAnalytics(instance, analyticsProvider.get());
			BalanceDetailPresenterInjector.setSettings(instance, settingsProvider.get());
			BalanceDetailPresenterInjector.setClientInfoProvider(instance, clientInfoProvider.get());
			BalanceDetailPresenterInjector.setErrorReporter(instance, errorReporterProvider.get());
			BalanceDetailPresenterInjector.setPushHelper(instance, pushHelperProvider.get());
			return instance;
		}

		/**
		 * BundleDetailBinder's setter names do not describe the values. setBundleCallback gets
		 * AppPreferences, setBundleStore gets Analytics, setBundleFilter gets ErrorReporter,
		 * setBundleProvider gets OrderManager and setBundleListener gets TimeProvider.
		 */
		private RenviLorPresenter injectRenviLorPresenterMembers(RenviLorPresenter instance) {
			BundleDetailBinder.setBundleCallback(instance, preferencesProvider.get());
			BundleDetailBinder.setBundleStore(instance, analyticsProvider.get());
			BundleDetailBinder.setBundleFilter(instance, errorReporterProvider.get());
			BundleDetailBinder.setBundleProvider(instance, orderManagerProvider.get());
			BundleDetailBinder.setBundleListener(instance, timeProvider.get());
			return instance;
		}

		/**
		 * Sets ten values. Among them is CrewTypeManager, which only this presenter and
		 * OrdersHistoryPresenter read. Another is RequirementsManager, which only this presenter
		 * and MenuSpecTransportAttrsListView2 read. Whichever of each pair is injected first
		 * creates the shared instance.
		 */
		private CurrentOrdersPresenter injectCurrentOrdersPresenterMembers(CurrentOrdersPresenter instance) {
			CurrentOrdersPresenterInjector.setPreferences(instance, preferencesProvider.get());
			CurrentOrdersPresenterInjector.setCrewTypeManager(instance, crewTypeManagerProvider.get());
			CurrentOrdersPresenterInjector.setClientInfoProvider(instance, clientInfoProvider.get());
			CurrentOrdersPresenterInjector.setOrderManager(instance, orderManagerProvider.get());
			CurrentOrdersPresenterInjector.setErrorReporter(instance, errorReporterProvider.get());
			CurrentOrdersPresenterInjector.setTimeProvider(instance, timeProvider.get());
			CurrentOrdersPresenterInjector.setAnalytics(instance, analyticsProvider.get());
			CurrentOrdersPresenterInjector.setPaymentManager(instance, paymentManagerProvider.get());
			CurrentOrdersPresenterInjector.setRequirementsManager(instance, requirementsManagerProvider.get());
			CurrentOrdersPresenterInjector.setApplicationProvider(instance, applicationProvider.get());
			return instance;
		}

		/**
		 * Each consumer receives exactly one API service. The AllaLin, Yandex, geoservice, push
		 * and payment-gate service providers are each read by a single consumer only, so each is
		 * created on that consumer's first injection.
		 */
		private AllaLinConsumer injectAllaLinConsumerMembers(AllaLinConsumer instance) {
			AllaLinConsumerInjector.injectAllaLinApi(instance, allaLinApiServiceProvider.get());
			return instance;
		}

		/**
		 * FamilyFragmentInjector names its setters after roles rather than the values they take.
		 * injectModel gets Analytics, injectDataSource gets ClientInfoProvider, injectPresenter
		 * gets AppSettings and injectLogger gets ErrorReporter. injectRouter gets
		 * ApplicationProvider, injectNavigator gets PaymentManager and injectScheduler gets
		 * OrderManager.
		 */
		private FamilyMembersPresenter injectFamilyMembersPresenterMembers(FamilyMembersPresenter instance) {
			FamilyFragmentInjector.injectModel(instance, analyticsProvider.get());
			FamilyFragmentInjector.injectDataSource(instance, clientInfoProvider.get());
			FamilyFragmentInjector.injectPresenter(instance, settingsProvider.get());
			FamilyFragmentInjector.injectLogger(instance, errorReporterProvider.get());
			FamilyFragmentInjector.injectRouter(instance, applicationProvider.get());
			FamilyFragmentInjector.injectNavigator(instance, paymentManagerProvider.get());
			FamilyFragmentInjector.injectScheduler(instance, orderManagerProvider.get());
			return instance;
		}

		/**
		 * One of the two readers of SavedAddressesProvider, and the only reader of ServiceState,
		 * which arrives through setLocationProvider. setSession receives OrderManager and
		 * setSettings receives AppPreferences.
		 */
		private FavoriteAddressesPresenter injectFavoriteAddressesPresenterMembers(FavoriteAddressesPresenter instance) {
			FavoriteFieldBinder.setLogger(instance, errorReporterProvider.get());
			FavoriteFieldBinder.setNavigator(instance, analyticsProvider.get());
			FavoriteFieldBinder.setSavedAddressesProvider(instance, savedAddressesProvider.get());
			FavoriteFieldBinder.setSession(instance, orderManagerProvider.get());
			FavoriteFieldBinder.setLocationProvider(instance, serviceStateProvider.get());
			FavoriteFieldBinder.setSettings(instance, preferencesProvider.get());
			return instance;
		}

		/**
		 * Takes three instances that other screens also read, so injecting it never creates an
		 * object that only it uses.
		 */
		private ChatLinksPresenter injectChatLinksPresenterMembers(ChatLinksPresenter instance) {
			ChatLinksPresenterInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
			ChatLinksPresenterInjector.setAuthStorage(instance, authStorageProvider.get());
			ChatLinksPresenterInjector.setAnalytics(instance, analyticsProvider.get());
			return instance;
		}

		/**
		 * This is the FinishOrderChoiceAdapter from the view.adapters package, set through
		 * ContextBinder. The class of the same simple name in orders_history is handled by the
		 * next method with its own binder, and both get the same Context.
		 */
		private FinishOrderChoiceAdapter injectFinishOrderChoiceAdapterMembers(FinishOrderChoiceAdapter instance) {
			ContextBinder.setContext(instance, contextProvider.get());
			return instance;
		}

		/**
		 * Written with its full package name because the import already gives the simple name
		 * FinishOrderChoiceAdapter to the view.adapters class. Only this spelled-out type reaches
		 * OrdersHistoryContextBinder.
		 */
		private ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter injectOrdersHistoryFinishOrderChoiceAdapterMembers(
				ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter instance) {
			OrdersHistoryContextBinder.setContext(instance, contextProvider.get());
			return instance;
		}

		/**
		 * OrderFieldSetters names describe order fields, but the values are the shared services.
		 * setPaymentState gets Analytics, setBalance gets ClientInfoProvider and setPaymentMethods
		 * gets ErrorReporter. setPaymentOptions gets PaymentManager and setSettings gets
		 * OrderManager.
		 */
		private TopUpPresenter injectTopUpPresenterMembers(TopUpPresenter instance) {
			OrderFieldSetters.setPaymentState(instance, analyticsProvider.get());
			OrderFieldSetters.setBalance(instance, clientInfoProvider.get());
			OrderFieldSetters.setPaymentMethods(instance, errorReporterProvider.get());
			OrderFieldSetters.setPaymentOptions(instance, paymentManagerProvider.get());
			OrderFieldSetters.setSettings(instance, orderManagerProvider.get());
			return instance;
		}

		/**
		 * Receives the GuidesProvider held in contentRepositoryProvider, the same object that
		 * AboutPresenter and NewsPresenter (through injectPrefs) receive.
		 */
		private GuidesPresenter injectGuidesPresenterMembers(GuidesPresenter instance) {
			GuidesPresenterInjector.setContentRepository(instance, contentRepositoryProvider.get());
			GuidesPresenterInjector.setAnalytics(instance, analyticsProvider.get());
			return instance;
		}

		/**
		 * One of two readers of ImageCache. The other is OrdersHistoryPresenter, which gets it
		 * through setRepository, so both work with one cache object.
		 */
		private ImagePickerPresenter injectImagePickerPresenterMembers(ImagePickerPresenter instance) {
			ImagePickerInjector.setAnalytics(instance, analyticsProvider.get());
			ImagePickerInjector.setLoggingProvider(instance, errorReporterProvider.get());
			ImagePickerInjector.setImageCache(instance, imageCacheProvider.get());
			return instance;
		}

		/**
		 * A view, not a presenter, given RequirementsManager and AppPreferences. Every view of
		 * this type injected by this component shares both objects with CurrentOrdersPresenter.
		 */
		private MenuSpecTransportAttrsListView2 injectMenuSpecTransportAttrsListViewMembers(MenuSpecTransportAttrsListView2 instance) {
			MenuSpecTransportInjector.injectRequirements(instance, requirementsManagerProvider.get());
			MenuSpecTransportInjector.injectPreferences(instance, preferencesProvider.get());
			return instance;
		}

		/**
		 * Gets no Context, unlike the other adapters here. injectLocaleProvider receives the
		 * AddressRepository and injectLoggingProvider the ErrorReporter.
		 */
		private NewsAdapter injectNewsAdapterMembers(NewsAdapter instance) {
			NewsPresenterAccessor.injectLocaleProvider(instance, addressRepositoryProvider.get());
			NewsPresenterAccessor.injectLoggingProvider(instance, errorReporterProvider.get());
			return instance;
		}

		/**
		 * Sets eight values through role-named setters. injectSorter gets NewsProvider,
		 * injectClock gets VtmGroupProvider, injectFilter gets Analytics and injectPrefs gets
		 * GuidesProvider. injectTimer gets PushHelper, injectRouter gets LocationProvider and
		 * injectCache gets OrderManager. NewsProvider and LocationProvider are read nowhere else,
		 * so they appear with the first NewsPresenter injected.
		 */
		private NewsPresenter injectNewsPresenterMembers(NewsPresenter instance) {
			NewsScreenAccessor.injectLogger(instance, errorReporterProvider.get());
			NewsScreenAccessor.injectSorter(instance, feedRepositoryProvider.get());
			NewsScreenAccessor.injectClock(instance, vtmGroupProvider.get());
			NewsScreenAccessor.injectFilter(instance, analyticsProvider.get());
			NewsScreenAccessor.injectPrefs(instance, contentRepositoryProvider.get());
			NewsScreenAccessor.injectTimer(instance, pushHelperProvider.get());
			NewsScreenAccessor.injectRouter(instance, feedCacheProvider.get());
			NewsScreenAccessor.injectCache(instance, orderManagerProvider.get());
			return instance;
		}

		/**
		 * Takes eleven values, the most of any target here, and is the only reader of AppSession
		 * and AppConfig. setMapManager gets AppSession, setNavigator gets AppConfig and
		 * setOrderStateProvider gets AppPreferences. setLocationManager gets TimeProvider,
		 * setRepository gets ImageCache and setTariffManager gets CrewTypeManager.
		 */
		private OrdersHistoryPresenter injectOrdersHistoryPresenterMembers(OrdersHistoryPresenter instance) {
			PresenterMembersInjector.setAnalytics(instance, analyticsProvider.get());
			PresenterMembersInjector.setMapManager(instance, appSessionProvider.get());
			PresenterMembersInjector.setLogger(instance, errorReporterProvider.get());
			PresenterMembersInjector.setClientInfoProvider(instance, clientInfoProvider.get());
			PresenterMembersInjector.setNavigator(instance, appConfigProvider.get());
			PresenterMembersInjector.setOrderStateProvider(instance, preferencesProvider.get());
			PresenterMembersInjector.setSavedAddressesProvider(instance, savedAddressesProvider.get());
			PresenterMembersInjector.setLocationManager(instance, timeProvider.get());
			PresenterMembersInjector.setRepository(instance, imageCacheProvider.get());
			PresenterMembersInjector.setOrdersProvider(instance, orderManagerProvider.get());
			PresenterMembersInjector.setTariffManager(instance, crewTypeManagerProvider.get());
			return instance;
		}

		/**
		 * Every ApiClient injected by this component holds the same PaymentGateService object,
		 * because that provider caches its single instance.
		 */
		private ApiClient injectApiClientMembers(ApiClient instance) {
			ApiClientInjector.injectPaymentGate(instance, paymentGateServiceProvider.get());
			return instance;
		}

		/**
		 * MapProviderBinder's setter names do not match the values: setMapPositionSource gets
		 * Analytics, setIconProvider gets AuthStorage and setSettings gets AppSettings.
		 */
		private PrivacyPolicyPresenter2 injectPrivacyPolicyPresenterMembers(PrivacyPolicyPresenter2 instance) {
			MapProviderBinder.setMapPositionSource(instance, analyticsProvider.get());
			MapProviderBinder.setIconProvider(instance, authStorageProvider.get());
			MapProviderBinder.setSettings(instance, settingsProvider.get());
			return instance;
		}

		/**
		 * Calling this twice on one consumer just assigns the same PushApiService again, since the
		 * provider returns its cached instance.
		 */
		private PushConsumer injectPushConsumerMembers(PushConsumer instance) {
			PushConsumerInjector.injectPushApi(instance, pushApiServiceProvider.get());
			return instance;
		}

		/**
		 * Receives through setAddressRepository the same AddressRepository that NewsAdapter uses
		 * as its locale source.
		 */
		private SelectLangPresenter injectSelectLangPresenterMembers(SelectLangPresenter instance) {
			SelectLangPresenterInjector.setAnalytics(instance, analyticsProvider.get());
			SelectLangPresenterInjector.setAddressRepository(instance, addressRepositoryProvider.get());
			SelectLangPresenterInjector.setErrorReporter(instance, errorReporterProvider.get());
			return instance;
		}

		/**
		 * Its only dependency is the Context, so injecting it creates no shared service other than
		 * that Context.
		 */
		private RequirementsAdapter injectRequirementsAdapterMembers(RequirementsAdapter instance) {
			RequirementsAdapterInjector.setContext(instance, contextProvider.get());
			return instance;
		}

		/**
		 * Sets nine values, all shared with other screens. Here each setter name matches the
		 * provider it receives, so the pairing can be read directly.
		 */
		private OrderDetailsPresenter injectOrderDetailsPresenterMembers(OrderDetailsPresenter instance) {
			OrderDetailsPresenterInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
			OrderDetailsPresenterInjector.setAddressRepository(instance, addressRepositoryProvider.get());
			OrderDetailsPresenterInjector.setErrorReporter(instance, errorReporterProvider.get());
			OrderDetailsPresenterInjector.setAuthStorage(instance, authStorageProvider.get());
			OrderDetailsPresenterInjector.setSettings(instance, settingsProvider.get());
			OrderDetailsPresenterInjector.setClientInfoProvider(instance, clientInfoProvider.get());
			OrderDetailsPresenterInjector.setPushHelper(instance, pushHelperProvider.get());
			OrderDetailsPresenterInjector.setAnalytics(instance, analyticsProvider.get());
			OrderDetailsPresenterInjector.setOrderManager(instance, orderManagerProvider.get());
			return instance;
		}

		/**
		 * One of two readers of PromoManager, which goes in through setRepository. The other
		 * reader is ProfilePresenter. setConfig receives PaymentManager and setNavigator receives
		 * Analytics.
		 */
		private SharingPresenter2 injectSharingPresenterMembers(SharingPresenter2 instance) {
			SharingPresenterBinder.setNavigator(instance, analyticsProvider.get());
			SharingPresenterBinder.setRepository(instance, promoManagerProvider.get());
			SharingPresenterBinder.setConfig(instance, paymentManagerProvider.get());
			SharingPresenterBinder.setErrorLogger(instance, errorReporterProvider.get());
			return instance;
		}

		/**
		 * A view given only TimeProvider and AddressRepository, both shared with presenters such
		 * as CurrentOrdersPresenter and SelectLangPresenter.
		 */
		private SpecialTransportBundleInfoView2 injectSpecialTransportBundleInfoViewMembers(SpecialTransportBundleInfoView2 instance) {
			SpecialTransportBundleInfoInjector.injectTimeProvider(instance, timeProvider.get());
			SpecialTransportBundleInfoInjector.injectAddressRepository(instance, addressRepositoryProvider.get());
			return instance;
		}

		/**
		 * TMGeoserviceApiService comes from GeoserviceApiModule through the ModuleGeoservice
		 * factory.
		 */
		private GeoserviceConsumer injectGeoserviceConsumerMembers(GeoserviceConsumer instance) {
			GeoserviceConsumerInjector.injectGeoservice(instance, tmGeoserviceApiServiceProvider.get());
			return instance;
		}

		/**
		 * DependencyInjector's role names differ from the values: injectRepository gets
		 * VtmGroupProvider, injectPreferences gets AuthStorage and injectFormState gets Analytics.
		 */
		private TariffsPresenter injectTariffsPresenterMembers(TariffsPresenter instance) {
			DependencyInjector.injectRepository(instance, vtmGroupProvider.get());
			DependencyInjector.injectPreferences(instance, authStorageProvider.get());
			DependencyInjector.injectFormState(instance, analyticsProvider.get());
			DependencyInjector.injectLogger(instance, errorReporterProvider.get());
			return instance;
		}

		private ApiClientSecond injectApiClientSecondMembers(ApiClientSecond instance) {
			// Both provider arguments have type TaxophoneApiService, so swapping them would still
			// compile. Keep each setter paired with its own provider: the first module's instance
			// goes to setTaxophoneApi and the second's to setTaxophoneSecondApi.
			ApiClientSecondInjector.setTaxophoneApi(instance, taxophoneApiProvider.get());
			ApiClientSecondInjector.setTaxophoneSecondApi(instance, taxophoneSecondApiProvider.get());
			return instance;
		}

		/**
		 * Nine values through setters named after the kind of value. The AppSettings,
		 * PaymentManager, PromoManager and PushHelper it receives are the same objects the other
		 * screens of this component hold.
		 */
		private ProfilePresenter injectProfilePresenterMembers(ProfilePresenter instance) {
			ProfilePresenterInjector.setSettings(instance, settingsProvider.get());
			ProfilePresenterInjector.setClientInfoProvider(instance, clientInfoProvider.get());
			ProfilePresenterInjector.setAnalyticsProvider(instance, analyticsProvider.get());
			ProfilePresenterInjector.setLoggingProvider(instance, errorReporterProvider.get());
			ProfilePresenterInjector.setPaymentProvider(instance, paymentManagerProvider.get());
			ProfilePresenterInjector.setPromotionProvider(instance, promoManagerProvider.get());
			ProfilePresenterInjector.setPushProvider(instance, pushHelperProvider.get());
			ProfilePresenterInjector.setVtmGroupProvider(instance, vtmGroupProvider.get());
			ProfilePresenterInjector.setApplicationProvider(instance, applicationProvider.get());
			return instance;
		}

		/**
		 * The Yandex service comes from YandexApiModule through the ModuleBalance factory and is
		 * cached like every other binding.
		 */
		private YandexConsumer injectYandexConsumerMembers(YandexConsumer instance) {
			YandexConsumerInjector.injectYandex(instance, yandexApiServiceProvider.get());
			return instance;
		}

		/**
		 * Each public inject method only forwards to its private helper and drops the returned
		 * reference. The target is changed in place and must already exist.
		 */
		@Override
		public void injectGuidesPresenter(GuidesPresenter target) {
			injectGuidesPresenterMembers(target);
		}

		@Override
		public void injectBalanceDetailAdapter(BalanceDetailAdapter view) {
			injectBalanceDetailAdapterMembers(view);
		}

		@Override
		public void injectRenviLorPresenter(RenviLorPresenter target) {
			injectRenviLorPresenterMembers(target);
		}

		@Override
		public void injectAboutPresenter(AboutPresenter target) {
			injectAboutPresenterMembers(target);
		}

		@Override
		public void injectAccountDeletePresenter(AccountDeletePresenter target) {
			injectAccountDeletePresenterMembers(target);
		}

		/**
		 * Takes the orders_history class. The view.adapters class of the same simple name goes
		 * through injectFinishOrderChoiceAdapter instead, and each reaches a different binder.
		 */
		@Override
		public void injectOrdersHistoryFinishOrderChoiceAdapter(
				ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter view) {
			injectOrdersHistoryFinishOrderChoiceAdapterMembers(view);
		}

		@Override
		public void injectApiClient(ApiClient target) {
			injectApiClientMembers(target);
		}

		@Override
		public void injectSharingPresenter(SharingPresenter2 target) {
			injectSharingPresenterMembers(target);
		}

		@Override
		public void injectTariffsPresenter(TariffsPresenter target) {
			injectTariffsPresenterMembers(target);
		}

		@Override
		public void injectProfilePresenter(ProfilePresenter target) {
			injectProfilePresenterMembers(target);
		}

		/**
		 * Forwards to the helper that fills both Taxophone API fields of the client.
		 */
		@Override
		public void injectApiClientSecond(ApiClientSecond target) {
			injectApiClientSecondMembers(target);
		}

		@Override
		public void injectCurrentOrdersPresenter(CurrentOrdersPresenter target) {
			injectCurrentOrdersPresenterMembers(target);
		}

		/**
		 * Takes the view.adapters FinishOrderChoiceAdapter imported at the top of the file.
		 */
		@Override
		public void injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter view) {
			injectFinishOrderChoiceAdapterMembers(view);
		}

		@Override
		public void injectNewsAdapter(NewsAdapter view) {
			injectNewsAdapterMembers(view);
		}

		@Override
		public void injectSelectLangPresenter(SelectLangPresenter target) {
			injectSelectLangPresenterMembers(target);
		}

		@Override
		public void injectYandexConsumer(YandexConsumer view) {
			injectYandexConsumerMembers(view);
		}

		@Override
		public void injectRequirementsAdapter(RequirementsAdapter view) {
			injectRequirementsAdapterMembers(view);
		}

		@Override
		public void injectFavoriteAddressesPresenter(FavoriteAddressesPresenter target) {
			injectFavoriteAddressesPresenterMembers(target);
		}

		@Override
		public void injectAddCardPresenter(AddCardPresenter target) {
			injectAddCardPresenterMembers(target);
		}

		@Override
		public void injectChatLinksPresenter(ChatLinksPresenter target) {
			injectChatLinksPresenterMembers(target);
		}

		@Override
		public void injectOrderDetailsPresenter(OrderDetailsPresenter target) {
			injectOrderDetailsPresenterMembers(target);
		}

		@Override
		public void injectImagePickerPresenter(ImagePickerPresenter target) {
			injectImagePickerPresenterMembers(target);
		}

		@Override
		public void injectBalanceDetailPresenter(BalanceDetailPresenter target) {
			injectBalanceDetailPresenterMembers(target);
		}

		@Override
		public void injectGeoserviceConsumer(GeoserviceConsumer view) {
			injectGeoserviceConsumerMembers(view);
		}

		@Override
		public void injectPrivacyPolicyPresenter(PrivacyPolicyPresenter2 target) {
			injectPrivacyPolicyPresenterMembers(target);
		}

		@Override
		public void injectOrdersHistoryPresenter(OrdersHistoryPresenter target) {
			injectOrdersHistoryPresenterMembers(target);
		}

		@Override
		public void injectSpecialTransportBundleInfoView(
				SpecialTransportBundleInfoView2 view) {
			injectSpecialTransportBundleInfoViewMembers(view);
		}

		@Override
		public void injectNewsPresenter(NewsPresenter target) {
			injectNewsPresenterMembers(target);
		}

		@Override
		public void injectAuthPresenter(AuthPresenter2 target) {
			injectAuthPresenterMembers(target);
		}

		@Override
		public void injectAllaLinConsumer(AllaLinConsumer view) {
			injectAllaLinConsumerMembers(view);
		}

		@Override
		public void injectMenuSpecTransportAttrsListView(
				MenuSpecTransportAttrsListView2 view) {
			injectMenuSpecTransportAttrsListViewMembers(view);
		}

		@Override
		public void injectFamilyMembersPresenter(FamilyMembersPresenter target) {
			injectFamilyMembersPresenterMembers(target);
		}

		@Override
		public void injectTopUpPresenter(TopUpPresenter target) {
			injectTopUpPresenterMembers(target);
		}

		@Override
		public void injectPushConsumer(PushConsumer view) {
			injectPushConsumerMembers(view);
		}

		/**
		 * The provider fields are not final because initialize assigns them rather than the
		 * constructor body. Only the inject helpers read them, after construction has finished.
		 */
		private Provider<Context> contextProvider;

		private Provider<VtmGroupProvider> vtmGroupProvider;

		private Provider<AuthStorage> authStorageProvider;

		private Provider<Analytics> analyticsProvider;

		private Provider<ErrorReporter> errorReporterProvider;

		private Provider<AddressRepository> addressRepositoryProvider;

		private Provider<AppSettings> settingsProvider;

		private Provider<ClientInfoProvider> clientInfoProvider;

		private Provider<PushHelper> pushHelperProvider;

		private Provider<OrderManager> orderManagerProvider;

		/**
		 * Typed as GuidesProvider despite its name, and backed by ContentRepositoryModule.
		 */
		private Provider<GuidesProvider> contentRepositoryProvider;

		private Provider<DataProvider> dataProvider;

		private Provider<ApplicationProvider> applicationProvider;

		private Provider<PaymentManager> paymentManagerProvider;

		/**
		 * Holds the NewsProvider from FeedRepositoryModule, which only NewsPresenter reads.
		 */
		private Provider<NewsProvider> feedRepositoryProvider;

		/**
		 * Holds a LocationProvider from FeedCacheModule, which only NewsPresenter reads, through
		 * injectRouter.
		 */
		private Provider<LocationProvider> feedCacheProvider;

		private Provider<PromoManager> promoManagerProvider;

		private Provider<TaxophoneApiService> taxophoneApiProvider;

		/**
		 * Same type as taxophoneApiProvider; the two differ only in the module behind them.
		 */
		private Provider<TaxophoneApiService> taxophoneSecondApiProvider;

		private Provider<ImageCache> imageCacheProvider;

		private Provider<AppPreferences> preferencesProvider;

		private Provider<CrewTypeManager> crewTypeManagerProvider;

		private Provider<TimeProvider> timeProvider;

		private Provider<RequirementsManager> requirementsManagerProvider;

		private Provider<SavedAddressesProvider> savedAddressesProvider;

		private Provider<ServiceState> serviceStateProvider;

		private Provider<TMGeoserviceApiService> tmGeoserviceApiServiceProvider;

		private Provider<PaymentGateService> paymentGateServiceProvider;

		private Provider<PushApiService> pushApiServiceProvider;

		private Provider<YandexApiService> yandexApiServiceProvider;

		private Provider<AllaLinApiService> allaLinApiServiceProvider;

		private Provider<AppSession> appSessionProvider;

		private Provider<AppConfig> appConfigProvider;
	}

	/**
	 * Collects the modules one setter at a time. Every field starts null, and build() refuses to
	 * go on while any of the 33 is unset, so each setter is mandatory.
	 */
	public static final class Builder {
		private ModuleAppContext moduleAppContext;
		private VtmGroupModule vtmGroupModule;
		private AuthStorageModule authStorageModule;
		private AddressRepositoryModule addressRepositoryModule;
		private ErrorReporterModule errorReporterModule;
		private SettingsModule settingsModule;
		private ClientInfoModule clientInfoModule;
		private PushHelperModule pushHelperModule;
		private ContentRepositoryModule contentRepositoryModule;
		private AnalyticsModule analyticsModule;
		private FeedRepositoryModule feedRepositoryModule;
		private FeedCacheModule feedCacheModule;
		private PromoModule promoModule;
		private ApplicationModule applicationModule;
		private PaymentModule paymentModule;
		private OrderModule orderModule;
		private TaxophoneApiModule taxophoneApiModule;
		private TaxophoneSecondApiModule taxophoneSecondApiModule;
		private ImageCacheModule imageCacheModule;
		private PreferencesModule preferencesModule;
		private CrewTypeModule crewTypeModule;
		private TimeModule timeModule;
		private RequirementsModule requirementsModule;
		private SavedAddressesModule savedAddressesModule;
		private ServiceStateModule serviceStateModule;
		private GeoserviceApiModule geoserviceApiModule;
		private PaymentGateModule paymentGateModule;
		private PushApiModule pushApiModule;
		private YandexApiModule yandexApiModule;
		private AllaLinApiModule allaLinApiModule;
		private AppSessionModule appSessionModule;
		private AppConfigModule appConfigModule;
		private DataModule dataModule;

		/**
		 * Private, so builder() is the only way to get one.
		 */
		private Builder() {
		}

		/**
		 * checkNotNull throws a NullPointerException at once on null, so a null module is reported
		 * here rather than by build(). Calling the setter again replaces the earlier module.
		 */
		public Builder preferencesModule(PreferencesModule preferencesModule) {
			this.preferencesModule = Preconditions.checkNotNull(preferencesModule);
			return this;
		}

		public Builder geoserviceApiModule(GeoserviceApiModule geoserviceApiModule) {
			this.geoserviceApiModule = Preconditions.checkNotNull(geoserviceApiModule);
			return this;
		}

		public Builder authStorageModule(AuthStorageModule authStorageModule) {
			this.authStorageModule = Preconditions.checkNotNull(authStorageModule);
			return this;
		}

		/**
		 * Kept separate from taxophoneApiModule: the two feed different providers, even though
		 * both providers yield TaxophoneApiService.
		 */
		public Builder taxophoneSecondApiModule(TaxophoneSecondApiModule taxophoneSecondApiModule) {
			this.taxophoneSecondApiModule = Preconditions.checkNotNull(taxophoneSecondApiModule);
			return this;
		}

		public Builder taxophoneApiModule(TaxophoneApiModule taxophoneApiModule) {
			this.taxophoneApiModule = Preconditions.checkNotNull(taxophoneApiModule);
			return this;
		}

		public Builder timeModule(TimeModule timeModule) {
			this.timeModule = Preconditions.checkNotNull(timeModule);
			return this;
		}

		public Builder vtmGroupModule(VtmGroupModule vtmGroupModule) {
			this.vtmGroupModule = Preconditions.checkNotNull(vtmGroupModule);
			return this;
		}

		public Builder yandexApiModule(YandexApiModule yandexApiModule) {
			this.yandexApiModule = Preconditions.checkNotNull(yandexApiModule);
			return this;
		}

		public Builder analyticsModule(AnalyticsModule analyticsModule) {
			this.analyticsModule = Preconditions.checkNotNull(analyticsModule);
			return this;
		}

		/**
		 * Supplies the Context that the adapters receive through contextProvider.
		 */
		public Builder moduleAppContext(ModuleAppContext moduleAppContext) {
			this.moduleAppContext = Preconditions.checkNotNull(moduleAppContext);
			return this;
		}

		public Builder applicationModule(ApplicationModule applicationModule) {
			this.applicationModule = Preconditions.checkNotNull(applicationModule);
			return this;
		}

		public Builder settingsModule(SettingsModule settingsModule) {
			this.settingsModule = Preconditions.checkNotNull(settingsModule);
			return this;
		}

		/**
		 * Checks all 33 modules in this fixed order and throws IllegalStateException naming the
		 * first unset one. For example, with everything set except dataModule and pushApiModule,
		 * the error names PushApiModule, because its check comes first. No component is built when
		 * a check fails.
		 */
		public AppComponent build() {
			Preconditions.checkBuilderRequirement(moduleAppContext, ModuleAppContext.class);
			Preconditions.checkBuilderRequirement(vtmGroupModule, VtmGroupModule.class);
			Preconditions.checkBuilderRequirement(authStorageModule, AuthStorageModule.class);
			Preconditions.checkBuilderRequirement(addressRepositoryModule, AddressRepositoryModule.class);
			Preconditions.checkBuilderRequirement(errorReporterModule, ErrorReporterModule.class);
			Preconditions.checkBuilderRequirement(settingsModule, SettingsModule.class);
			Preconditions.checkBuilderRequirement(clientInfoModule, ClientInfoModule.class);
			Preconditions.checkBuilderRequirement(pushHelperModule, PushHelperModule.class);
			Preconditions.checkBuilderRequirement(contentRepositoryModule, ContentRepositoryModule.class);
			Preconditions.checkBuilderRequirement(analyticsModule, AnalyticsModule.class);
			Preconditions.checkBuilderRequirement(feedRepositoryModule, FeedRepositoryModule.class);
			Preconditions.checkBuilderRequirement(feedCacheModule, FeedCacheModule.class);
			Preconditions.checkBuilderRequirement(promoModule, PromoModule.class);
			Preconditions.checkBuilderRequirement(applicationModule, ApplicationModule.class);
			Preconditions.checkBuilderRequirement(paymentModule, PaymentModule.class);
			Preconditions.checkBuilderRequirement(orderModule, OrderModule.class);
			Preconditions.checkBuilderRequirement(taxophoneApiModule, TaxophoneApiModule.class);
			Preconditions.checkBuilderRequirement(taxophoneSecondApiModule, TaxophoneSecondApiModule.class);
			Preconditions.checkBuilderRequirement(imageCacheModule, ImageCacheModule.class);
			Preconditions.checkBuilderRequirement(preferencesModule, PreferencesModule.class);
			Preconditions.checkBuilderRequirement(crewTypeModule, CrewTypeModule.class);
			Preconditions.checkBuilderRequirement(timeModule, TimeModule.class);
			Preconditions.checkBuilderRequirement(requirementsModule, RequirementsModule.class);
			Preconditions.checkBuilderRequirement(savedAddressesModule, SavedAddressesModule.class);
			Preconditions.checkBuilderRequirement(serviceStateModule, ServiceStateModule.class);
			Preconditions.checkBuilderRequirement(geoserviceApiModule, GeoserviceApiModule.class);
			Preconditions.checkBuilderRequirement(paymentGateModule, PaymentGateModule.class);
			Preconditions.checkBuilderRequirement(pushApiModule, PushApiModule.class);
			Preconditions.checkBuilderRequirement(yandexApiModule, YandexApiModule.class);
			Preconditions.checkBuilderRequirement(allaLinApiModule, AllaLinApiModule.class);
			Preconditions.checkBuilderRequirement(appSessionModule, AppSessionModule.class);
			Preconditions.checkBuilderRequirement(appConfigModule, AppConfigModule.class);
			Preconditions.checkBuilderRequirement(dataModule, DataModule.class);
			// Each call builds a new component with its own cached providers. Two build() calls on
			// one Builder share the module objects, but each component creates its own instances
			// on its first get().
			return new AppComponentImpl(
					moduleAppContext,
					vtmGroupModule,
					authStorageModule,
					addressRepositoryModule,
					errorReporterModule,
					settingsModule,
					clientInfoModule,
					pushHelperModule,
					contentRepositoryModule,
					analyticsModule,
					feedRepositoryModule,
					feedCacheModule,
					promoModule,
					applicationModule,
					paymentModule,
					orderModule,
					taxophoneApiModule,
					taxophoneSecondApiModule,
					imageCacheModule,
					preferencesModule,
					crewTypeModule,
					timeModule,
					requirementsModule,
					savedAddressesModule,
					serviceStateModule,
					geoserviceApiModule,
					paymentGateModule,
					pushApiModule,
					yandexApiModule,
					allaLinApiModule,
					appSessionModule,
					appConfigModule,
					dataModule);
		}

		/**
		 * Like the other setters, only stores the module. Setters may be called in any order,
		 * because build() reads the fields only at the end.
		 */
		public Builder clientInfoModule(ClientInfoModule clientInfoModule) {
			this.clientInfoModule = Preconditions.checkNotNull(clientInfoModule);
			return this;
		}

		public Builder dataModule(DataModule dataModule) {
			this.dataModule = Preconditions.checkNotNull(dataModule);
			return this;
		}

		public Builder crewTypeModule(CrewTypeModule crewTypeModule) {
			this.crewTypeModule = Preconditions.checkNotNull(crewTypeModule);
			return this;
		}

		public Builder appConfigModule(AppConfigModule appConfigModule) {
			this.appConfigModule = Preconditions.checkNotNull(appConfigModule);
			return this;
		}

		public Builder allaLinApiModule(AllaLinApiModule allaLinApiModule) {
			this.allaLinApiModule = Preconditions.checkNotNull(allaLinApiModule);
			return this;
		}

		public Builder serviceStateModule(ServiceStateModule serviceStateModule) {
			this.serviceStateModule = Preconditions.checkNotNull(serviceStateModule);
			return this;
		}

		public Builder contentRepositoryModule(ContentRepositoryModule contentRepositoryModule) {
			this.contentRepositoryModule = Preconditions.checkNotNull(contentRepositoryModule);
			return this;
		}

		public Builder addressRepositoryModule(AddressRepositoryModule addressRepositoryModule) {
			this.addressRepositoryModule = Preconditions.checkNotNull(addressRepositoryModule);
			return this;
		}

		public Builder feedCacheModule(FeedCacheModule feedCacheModule) {
			this.feedCacheModule = Preconditions.checkNotNull(feedCacheModule);
			return this;
		}

		public Builder errorReporterModule(ErrorReporterModule errorReporterModule) {
			this.errorReporterModule = Preconditions.checkNotNull(errorReporterModule);
			return this;
		}

		public Builder imageCacheModule(ImageCacheModule imageCacheModule) {
			this.imageCacheModule = Preconditions.checkNotNull(imageCacheModule);
			return this;
		}

		public Builder feedRepositoryModule(FeedRepositoryModule feedRepositoryModule) {
			this.feedRepositoryModule = Preconditions.checkNotNull(feedRepositoryModule);
			return this;
		}

		public Builder orderModule(OrderModule orderModule) {
			this.orderModule = Preconditions.checkNotNull(orderModule);
			return this;
		}

		public Builder appSessionModule(AppSessionModule appSessionModule) {
			this.appSessionModule = Preconditions.checkNotNull(appSessionModule);
			return this;
		}

		public Builder paymentModule(PaymentModule paymentModule) {
			this.paymentModule = Preconditions.checkNotNull(paymentModule);
			return this;
		}

		public Builder paymentGateModule(PaymentGateModule paymentGateModule) {
			this.paymentGateModule = Preconditions.checkNotNull(paymentGateModule);
			return this;
		}

		public Builder promoModule(PromoModule promoModule) {
			this.promoModule = Preconditions.checkNotNull(promoModule);
			return this;
		}

		public Builder pushApiModule(PushApiModule pushApiModule) {
			this.pushApiModule = Preconditions.checkNotNull(pushApiModule);
			return this;
		}

		public Builder pushHelperModule(PushHelperModule pushHelperModule) {
			this.pushHelperModule = Preconditions.checkNotNull(pushHelperModule);
			return this;
		}

		public Builder requirementsModule(RequirementsModule requirementsModule) {
			this.requirementsModule = Preconditions.checkNotNull(requirementsModule);
			return this;
		}

		/**
		 * Returns the Builder so calls can be chained before build().
		 */
		public Builder savedAddressesModule(SavedAddressesModule savedAddressesModule) {
			this.savedAddressesModule = Preconditions.checkNotNull(savedAddressesModule);
			return this;
		}
	}
}
