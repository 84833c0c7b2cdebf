/*
 * Assembles the application's component graph when an instance is constructed. Each manager, cache
 * or store is fetched through its getInstance accessor, and each HTTP API service comes from a
 * newly created factory or provider object. Every result is wrapped in its matching module holder.
 * All holders are then handed to the builder from AppComponents, whose build() yields the
 * AppComponent that getGraph returns. The work runs from a field initializer, so it happens inside
 * the constructor, and every singleton reached here must already be usable at that point.
 */
package app.di

import analytics.Analytics
import android.content.Context
import app.address.AddressRepository
import app.crew.CrewTypeManager
import app.di2.AppComponents
import app.di2.AppComponent
import app.di3.AnalyticsModule
import app.di3.ApplicationModule
import app.di3.SettingsModule
import app.di3.ClientInfoModule
import app.di3.DataModule
import app.di3.CrewTypeModule
import app.di3.AppConfigModule
import app.di3.AllaLinApiModule
import app.di3.ServiceStateModule
import app.di3.ContentRepositoryModule
import app.di3.AddressRepositoryModule
import app.di3.FeedCacheModule
import app.di3.ErrorReporterModule
import app.di3.ImageCacheModule
import app.di3.FeedRepositoryModule
import app.di3.AppSessionModule
import app.di3.OrderModule
import app.di3.PaymentGateModule
import app.di3.PaymentModule
import app.di3.PromoModule
import app.di3.PushApiModule
import app.di3.PushHelperModule
import app.di3.RequirementsModule
import app.di3.SavedAddressesModule
import app.di3.PreferencesModule
import app.di3.AuthStorageModule
import app.di3.TaxophoneSecondApiModule
import app.di3.TaxophoneApiModule
import app.di3.TimeModule
import app.di3.GeoserviceApiModule
import app.di3.VtmGroupModule
import app.di3.YandexApiModule
import app.imagecache.ImageCache
import app.order.OrderManager
import app.payment.PaymentManager
import app.service.ServiceState
import application.ApplicationProvider
import app.appcontext.ModuleAppContext
import auth.AuthStorage
import clientinfo.ClientInfoProvider
import config.AppConfig
import network.DataProvider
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
     * Built eagerly from the property initializer, which Kotlin runs after the constructor
     * parameter appContext is stored, so buildGraph can use it. Nothing in this class assigns
     * graph again, so every getGraph call returns this one instance.
     */
    private var graph: AppComponent = buildGraph()

    /**
     * Returns the graph built at construction time, with no rebuilding and no lazy creation.
     */
    fun getGraph(): AppComponent = graph

    /**
     * Works in two phases. First every dependency is obtained and wrapped in its holder, then the
     * holders are fed to the builder. The getInstance calls run top to bottom, so reordering these
     * lines changes the order in which those singletons are first reached from here.
     */
    private fun buildGraph(): AppComponent {
        // This is the only holder built from a value passed into this class; every other holder
        // wraps something fetched below.
        val contextModule = ModuleAppContext(appContext)
        val vtmGroupProvider = VtmGroupProvider.getInstance()
        val vtmGroupProviderHolder = VtmGroupModule(vtmGroupProvider)
        // The local names in this block do not follow the wrapped types. What reaches the builder
        // is the type on the right of each pair; here, the AuthStorage instance goes into
        // AuthStorageModule.
        val taxiCompanyProvider = AuthStorage.getInstance()
        val taxiCompanyProviderHolder = AuthStorageModule(taxiCompanyProvider)
        val localeProvider = AddressRepository.getInstance()
        val localeProviderHolder = AddressRepositoryModule(localeProvider)
        val loggingProvider = ErrorReporter.getInstance()
        val loggingProviderHolder = ErrorReporterModule(loggingProvider)
        val authProvider = AppSettings.getInstance()
        val authProviderHolder = SettingsModule(authProvider)
        val clientInfoProvider = ClientInfoProvider.getInstance()
        val clientInfoProviderHolder = ClientInfoModule(clientInfoProvider)
        val pushProvider = PushHelper.getInstance()
        val pushProviderHolder = PushHelperModule(pushProvider)
        val guidesProvider = GuidesProvider.getInstance()
        // GuidesProvider is paired with ContentRepositoryModule, and the builder receives it
        // through contentRepositoryModule.
        val guidesProviderHolder = ContentRepositoryModule(guidesProvider)
        val analyticsProvider = Analytics.getInstance()
        val analyticsProviderHolder = AnalyticsModule(analyticsProvider)
        val newsProvider = NewsProvider.getInstance()
        val newsProviderHolder = FeedRepositoryModule(newsProvider)
        val locationProvider = LocationProvider.getInstance()
        // LocationProvider is wrapped in FeedCacheModule, so the builder receives it through
        // feedCacheModule.
        val locationProviderHolder = FeedCacheModule(locationProvider)
        val promotionProvider = PromoManager.getInstance()
        val promotionProviderHolder = PromoModule(promotionProvider)
        val applicationProvider = ApplicationProvider.getInstance()
        val applicationProviderHolder = ApplicationModule(applicationProvider)
        val paymentProvider = PaymentManager.getInstance()
        val paymentProviderHolder = PaymentModule(paymentProvider)
        val orderProvider = OrderManager.getInstance()
        val orderProviderHolder = OrderModule(orderProvider)
        // Each API line creates a new factory object and takes one service from it; none of the
        // factories is kept after this method returns.
        val apiService = TaxophoneApiFactory().getApiService()
        val apiServiceHolder = TaxophoneApiModule(apiService)
        // A second, separate factory instance supplies the result of getNullableApiService. That
        // result is wrapped in its own TaxophoneSecondApiModule, so both services reach the graph
        // through different modules.
        val nullableApiService = TaxophoneApiFactory().getNullableApiService()
        val nullableApiServiceHolder = TaxophoneSecondApiModule(nullableApiService)
        // The geoservice, payment-gate, push and remaining HTTP services below follow the same
        // pattern: a new factory, one getService call, and one module holder each.
        val tmGeoServerApiService = TmGeoserviceApiFactory().getService()
        val tmGeoServerApiServiceHolder = GeoserviceApiModule(tmGeoServerApiService)
        val paymentService = PaymentGateApiFactory().getService()
        val paymentServiceHolder = PaymentGateModule(paymentService)
        val pushService = PushApiFactory().getService()
        val pushServiceHolder = PushApiModule(pushService)
        val yandexService = YandexApiFactory().getService()
        val yandexServiceHolder = YandexApiModule(yandexService)
        // AllaLin comes from a provider's getApiService, while the other HTTP APIs come from
        // factories' getService.
        val allaLinService = AllaLinApiProvider().getApiService()
        val allaLinServiceHolder = AllaLinApiModule(allaLinService)
        // From here on the block returns to singletons fetched with getInstance, each wrapped in
        // the module named after its type.
        val mediaContentProvider = ImageCache.getInstance()
        val mediaContentProviderHolder = ImageCacheModule(mediaContentProvider)
        val crewTypesProvider = CrewTypeManager.getInstance()
        val crewTypesProviderHolder = CrewTypeModule(crewTypesProvider)
        val timeProvider = TimeProvider.getInstance()
        val timeProviderHolder = TimeModule(timeProvider)
        val requirementsProvider = RequirementsManager.getInstance()
        val requirementsProviderHolder = RequirementsModule(requirementsProvider)
        val savedAddressesProvider = SavedAddressesProvider.getInstance()
        val savedAddressesProviderHolder = SavedAddressesModule(savedAddressesProvider)
        // The ServiceState singleton goes into ServiceStateModule.
        val geocodingProvider = ServiceState.getInstance()
        val geocodingProviderHolder = ServiceStateModule(geocodingProvider)
        val specialTransportProvider = AppPreferences.getInstance()
        val specialTransportProviderHolder = PreferencesModule(specialTransportProvider)
        val specialTransportProviderHolder1 = PreferencesModule(specialTransportProvider)
        // The AppSession singleton goes into AppSessionModule.
        val orderHistoryProvider = AppSession.getInstance()
        val orderHistoryProviderHolder = AppSessionModule(orderHistoryProvider)
        val crewsProvider = AppConfig.getInstance()
        val crewsProviderHolder = AppConfigModule(crewsProvider)
        // The DataProvider singleton goes into DataModule. This is the last holder created before
        // the builder chain.
        val connectivityProvider = DataProvider.getInstance()
        val connectivityProviderHolder = DataModule(connectivityProvider)

        // Each setter receives one holder created above, and build() turns them into the
        // AppComponent stored in graph. A holder created above but never passed here would not
        // reach the graph.
        return AppComponents.builder()
            .moduleAppContext(contextModule)
            .vtmGroupModule(vtmGroupProviderHolder)
            .authStorageModule(taxiCompanyProviderHolder)
            .addressRepositoryModule(localeProviderHolder)
            .errorReporterModule(loggingProviderHolder)
            .settingsModule(authProviderHolder)
            .clientInfoModule(clientInfoProviderHolder)
            .pushHelperModule(pushProviderHolder)
            .contentRepositoryModule(guidesProviderHolder)
            .analyticsModule(analyticsProviderHolder)
            .feedRepositoryModule(newsProviderHolder)
            .feedCacheModule(locationProviderHolder)
            .promoModule(promotionProviderHolder)
            .applicationModule(applicationProviderHolder)
            .paymentModule(paymentProviderHolder)
            .orderModule(orderProviderHolder)
            .taxophoneApiModule(apiServiceHolder)
            .taxophoneSecondApiModule(nullableApiServiceHolder)
            .geoserviceApiModule(tmGeoServerApiServiceHolder)
            .paymentGateModule(paymentServiceHolder)
            .pushApiModule(pushServiceHolder)
            .yandexApiModule(yandexServiceHolder)
            .allaLinApiModule(allaLinServiceHolder)
            .imageCacheModule(mediaContentProviderHolder)
            .preferencesModule(specialTransportProviderHolder)
            .crewTypeModule(crewTypesProviderHolder)
            .timeModule(timeProviderHolder)
            .requirementsModule(requirementsProviderHolder)
            .savedAddressesModule(savedAddressesProviderHolder)
            .serviceStateModule(geocodingProviderHolder)
            .preferencesModule(specialTransportProviderHolder1)
            .appSessionModule(orderHistoryProviderHolder)
            .appConfigModule(crewsProviderHolder)
            .dataModule(connectivityProviderHolder)
            .build()
    }
}
