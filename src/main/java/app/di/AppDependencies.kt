package app.di

import analytics.Analytics
import android.content.Context
import app.address.AddressRepository
import app.crew.CrewTypeManager
import app.di2.AppComponents
import app.di2.ViewsInjector
import app.di3.AnalyticsProviderHolder
import app.di3.ApplicationProviderHolder
import app.di3.AuthProviderHolder
import app.di3.ClientInfoProviderHolder
import app.di3.ConnectivityProviderHolder
import app.di3.CrewTypesProviderHolder
import app.di3.CrewsProviderHolder
import app.di3.AllaLinApiHolder
import app.di3.GeocodingProviderHolder
import app.di3.GuidesProviderHolder
import app.di3.LocaleProviderHolder
import app.di3.LocationProviderHolder
import app.di3.LoggingProviderHolder
import app.di3.MediaContentProviderHolder
import app.di3.NewsProviderHolder
import app.di3.OrderHistoryProviderHolder
import app.di3.OrderProviderHolder
import app.di3.PaymentGateHolder
import app.di3.PaymentProviderHolder
import app.di3.PromotionProviderHolder
import app.di3.PushApiHolder
import app.di3.PushProviderHolder
import app.di3.RequirementsProviderHolder
import app.di3.SavedAddressesProviderHolder
import app.di3.SpecialTransportProviderHolder
import app.di3.TaxiCompanyProviderHolder
import app.di3.TaxophoneApiHolder
import app.di3.TaxophoneApiServiceHolder
import app.di3.TimeProviderHolder
import app.di3.TmGeoserviceApiHolder
import app.di3.VtmGroupProviderHolder
import app.di3.YandexApiHolder
import app.imagecache.ImageCache
import app.order.OrderManager
import app.payment.PaymentManager
import app.service.ServiceState
import application.ApplicationProvider
import appcontext.ModuleAppContext
import auth.AuthStorage
import clientinfo.ClientInfoProvider
import config.AppConfig
import data.DataProvider
import allalin.AllaLinApiProvider
import guides.GuidesProvider
import location.LocationProvider
import news.NewsProvider
import paymentgate.PaymentGateApiFactory
import preferences.AppPreferences
import promo.PromoManager
import push.PushHelper
import pushapi.PushApiFactory
import logging.ErrorReporter
import requirements.RequirementsManager
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import session.AppSession
import settings.AppSettings
import taxophoneapi.TaxophoneApiFactory
import time.TimeProvider
import tmgeoservice.TmGeoserviceApiFactory
import vtm.VtmGroupProvider
import yandex.YandexApiFactory

/**
 * Builds and holds the application dependency graph.
 */
open class AppDependencies(private val appContext: Context) {
    /**
     * Built once, eagerly, in the constructor, so every getInstance() below runs during
     * construction and must already be usable. buildGraph is private, so subclasses of this open
     * class cannot replace it.
     */
    private var graph: ViewsInjector = buildGraph()

    /**
     * Returns the same graph instance on every call.
     */
    fun getGraph(): ViewsInjector = graph

    /**
     * Each object is wrapped in a holder named for the role it fills, not for its class. For
     * example, AuthStorage serves as the taxi company provider, AddressRepository as the locale
     * provider, AppSettings as the auth provider, ServiceState as geocoding, AppSession as order
     * history, AppConfig as crews, and DataProvider as connectivity. Match a builder call to its
     * object through the holder variable, not by name.
     */
    private fun buildGraph(): ViewsInjector {
        val contextModule = ModuleAppContext(appContext)
        val vtmGroupProvider = VtmGroupProvider.getInstance()
        val vtmGroupProviderHolder = VtmGroupProviderHolder(vtmGroupProvider)
        val taxiCompanyProvider = AuthStorage.getInstance()
        val taxiCompanyProviderHolder = TaxiCompanyProviderHolder(taxiCompanyProvider)
        val localeProvider = AddressRepository.getInstance()
        val localeProviderHolder = LocaleProviderHolder(localeProvider)
        val loggingProvider = ErrorReporter.getInstance()
        val loggingProviderHolder = LoggingProviderHolder(loggingProvider)
        val authProvider = AppSettings.getInstance()
        val authProviderHolder = AuthProviderHolder(authProvider)
        val clientInfoProvider = ClientInfoProvider.getInstance()
        val clientInfoProviderHolder = ClientInfoProviderHolder(clientInfoProvider)
        val pushProvider = PushHelper.getInstance()
        val pushProviderHolder = PushProviderHolder(pushProvider)
        val guidesProvider = GuidesProvider.getInstance()
        val guidesProviderHolder = GuidesProviderHolder(guidesProvider)
        val analyticsProvider = Analytics.getInstance()
        val analyticsProviderHolder = AnalyticsProviderHolder(analyticsProvider)
        val newsProvider = NewsProvider.getInstance()
        val newsProviderHolder = NewsProviderHolder(newsProvider)
        val locationProvider = LocationProvider.getInstance()
        val locationProviderHolder = LocationProviderHolder(locationProvider)
        val promotionProvider = PromoManager.getInstance()
        val promotionProviderHolder = PromotionProviderHolder(promotionProvider)
        val applicationProvider = ApplicationProvider.getInstance()
        val applicationProviderHolder = ApplicationProviderHolder(applicationProvider)
        val paymentProvider = PaymentManager.getInstance()
        val paymentProviderHolder = PaymentProviderHolder(paymentProvider)
        val orderProvider = OrderManager.getInstance()
        val orderProviderHolder = OrderProviderHolder(orderProvider)
        // A separate factory instance is created for each of the two Taxophone services. One is
        // obtained through getApiService and the other through getNullableApiService, and each is
        // held by its own holder type.
        val apiService = TaxophoneApiFactory().getApiService()
        val apiServiceHolder = TaxophoneApiServiceHolder(apiService)
        val nullableApiService = TaxophoneApiFactory().getNullableApiService()
        val nullableApiServiceHolder = TaxophoneApiHolder(nullableApiService)
        val tmGeoServerApiService = TmGeoserviceApiFactory().getService()
        val tmGeoServerApiServiceHolder = TmGeoserviceApiHolder(tmGeoServerApiService)
        val paymentService = PaymentGateApiFactory().getService()
        val paymentServiceHolder = PaymentGateHolder(paymentService)
        val pushService = PushApiFactory().getService()
        val pushServiceHolder = PushApiHolder(pushService)
        val yandexService = YandexApiFactory().getService()
        val yandexServiceHolder = YandexApiHolder(yandexService)
        // AllaLin comes from a provider's getApiService, while the other HTTP APIs come from
        // factories' getService.
        val allaLinService = AllaLinApiProvider().getApiService()
        val allaLinServiceHolder = AllaLinApiHolder(allaLinService)
        val mediaContentProvider = ImageCache.getInstance()
        val mediaContentProviderHolder = MediaContentProviderHolder(mediaContentProvider)
        val crewTypesProvider = CrewTypeManager.getInstance()
        val crewTypesProviderHolder = CrewTypesProviderHolder(crewTypesProvider)
        val timeProvider = TimeProvider.getInstance()
        val timeProviderHolder = TimeProviderHolder(timeProvider)
        val requirementsProvider = RequirementsManager.getInstance()
        val requirementsProviderHolder = RequirementsProviderHolder(requirementsProvider)
        val savedAddressesProvider = SavedAddressesProvider.getInstance()
        val savedAddressesProviderHolder = SavedAddressesProviderHolder(savedAddressesProvider)
        val geocodingProvider = ServiceState.getInstance()
        val geocodingProviderHolder = GeocodingProviderHolder(geocodingProvider)
        // AppPreferences is the single instance behind both SpecialTransportProviderHolder objects
        // below.
        val specialTransportProvider = AppPreferences.getInstance()
        val specialTransportProviderHolder = SpecialTransportProviderHolder(specialTransportProvider)
        // Second holder over the same AppPreferences instance; each of the two holders is passed
        // to appPreferences on the builder.
        val specialTransportProviderHolder1 = SpecialTransportProviderHolder(specialTransportProvider)
        val orderHistoryProvider = AppSession.getInstance()
        val orderHistoryProviderHolder = OrderHistoryProviderHolder(orderHistoryProvider)
        val crewsProvider = AppConfig.getInstance()
        val crewsProviderHolder = CrewsProviderHolder(crewsProvider)
        val connectivityProvider = DataProvider.getInstance()
        val connectivityProviderHolder = ConnectivityProviderHolder(connectivityProvider)

        // Builder setters are named after the concrete classes (authStorage, appSettings,
        // serviceState, and so on), while the arguments are role-named holders. For example,
        // errorReporter takes the LoggingProviderHolder built from ErrorReporter.
        return AppComponents.builder()
            .contextModule(contextModule)
            .vtmGroupProvider(vtmGroupProviderHolder)
            .authStorage(taxiCompanyProviderHolder)
            .addressRepository(localeProviderHolder)
            .errorReporter(loggingProviderHolder)
            .appSettings(authProviderHolder)
            .clientInfoProvider(clientInfoProviderHolder)
            .pushHelper(pushProviderHolder)
            .guidesProvider(guidesProviderHolder)
            .analytics(analyticsProviderHolder)
            .newsProvider(newsProviderHolder)
            .locationProvider(locationProviderHolder)
            .promoManager(promotionProviderHolder)
            .applicationProvider(applicationProviderHolder)
            .paymentManager(paymentProviderHolder)
            .orderManager(orderProviderHolder)
            .taxophoneApiService(apiServiceHolder)
            .nullableTaxophoneApiService(nullableApiServiceHolder)
            .tmGeoserviceApiService(tmGeoServerApiServiceHolder)
            .paymentGateService(paymentServiceHolder)
            .pushApiService(pushServiceHolder)
            .yandexApiService(yandexServiceHolder)
            .allaLinApiService(allaLinServiceHolder)
            .imageCache(mediaContentProviderHolder)
            .appPreferences(specialTransportProviderHolder)
            .crewTypeManager(crewTypesProviderHolder)
            .timeProvider(timeProviderHolder)
            .requirementsManager(requirementsProviderHolder)
            .savedAddressesProvider(savedAddressesProviderHolder)
            .serviceState(geocodingProviderHolder)
            .appPreferences(specialTransportProviderHolder1)
            .appSession(orderHistoryProviderHolder)
            .appConfig(crewsProviderHolder)
            .dataProvider(connectivityProviderHolder)
            .build()
    }
}
