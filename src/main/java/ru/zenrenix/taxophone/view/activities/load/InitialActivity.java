/*
 * Runs the app's start-up gate: it reads push and link data from the launching intent, loads
 * configuration, waits for readiness, sends the user to the right first screen and then finishes.
 * onSplashReady builds a config chain covering server addresses, session, cities, core data,
 * finance and active orders. When that chain succeeds it calls proceedToNextScreen, which either
 * routes straight from push data or calls loadStartupData. loadStartupData waits for three true
 * signals before checking employee status and picking a screen: the application's ready flag,
 * timeoutSubject (set when location arrives, the 2 s timer fires or GPS is off) and intentSubject
 * (set once the deep link is resolved). Instance fields such as departureOrder, addressResolved
 * and routingDone carry state across repeated onSplashReady runs, which happen when a departure or
 * the device location switches the city.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDelegate;

import address.AddressManager;

import app.address3.AddressBeforeCreating;
import app.address3.AddressData;

import analytics.Analytics;

import application.ApplicationProvider;

import auth.AuthStorage;

import clientinfo.ClientInfoProvider;

import com.google.gson.Gson;

import config.AppConfig;

import app.dialogs.BlacklistDialog;
import app.dialogs.DeprecatedVersionDialog;
import app.dialogs.NetworkErrorDialog2;

import errors.ServerAddressMissingException;

import guides.GuidesProvider;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import location.CityDetector;

import logging.ErrorReporter;

import app.order2.Order;

import app.order.OrderManager;

import p8.d_2;
import p8.o_2;
import p8.p_2;
import p8.t_2;

import app.payment.PaymentManager;

import preferences.AppPreferences;

import promo.PromoManager;

import push.PushHelper;

import app.address.AddressRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import app.history2.ShortcutAddresses;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.ClientInfoActivity;

import s8.b_2;

import settings.AppSettings;

import time.TimeProvider;

import app.util.NumberUtils;
import app.util.PhoneUtils;

import app.zones.CityZone;
import app.zones.VtmInfo;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class InitialActivity extends ClientInfoActivity implements NetworkErrorDialog2.NetworkErrorListener, DeprecatedVersionDialog.DeprecatedVersionListener, BlacklistDialog.BlacklistListener {
    /**
     * Emits true once the launching intent's deep link has been handled, or at once when there is
     * no intent; it is one of the three inputs of combineReadyFlags.
     */
    private final p9.a_2<Boolean> intentSubject = p9.a_2.j0();
    /**
     * Emits true when completeInitialLoad runs, releasing the location wait; it is another input
     * of combineReadyFlags.
     */
    private final p9.a_2<Boolean> timeoutSubject = p9.a_2.j0();
    /**
     * Makes completeInitialLoad act only once per instance, and silences the exit logs after the
     * first exit.
     */
    private final AtomicBoolean loadFinished = new AtomicBoolean(false);
    /**
     * Handle for the 2 s splash timer; disposeTimer clears it when coordinates arrive first or the
     * activity is destroyed.
     */
    private b_2 timerDisposable;
    /**
     * Handle for the favourite-address lookup started in openFavoriteAddress.
     */
    private b_2 pendingDisposable;
    /**
     * Handle for the auth-state subscription made in onCreate; disposed in onDestroy.
     */
    private b_2 stateDisposable;
    /**
     * Departure parsed from the intent's DEPARTURE_STRING. It stays set, so later loadStartupData
     * runs neither parse it nor apply it again.
     */
    private AddressBeforeCreating departureOrder;
    /**
     * True once the start city is settled, either because applyDepartureAddress switched the city
     * or because CityDetector reports a detected city.
     */
    private boolean addressResolved;
    /**
     * Set on the first routeToNextScreen call, so routing happens at most once per instance.
     */
    private boolean routingDone;


    /**
     * The argument from the previous step is ignored; the city list is always loaded with false.
     */
    private static d_2 loadCityList(Boolean aBoolean) throws Exception {
        return AppConfig.getInstance().loadCities(false);
    }

    /**
     * The timer path and the location path both end here. The class lock plus the check-then-set
     * mean only the first caller marks detection finished and emits true; later calls do nothing.
     */
    private void completeInitialLoad() {
        synchronized (InitialActivity.class) {
            if (!loadFinished.get()) {
                CityDetector.getInstance().setInitialLoadFinished(true);
                loadFinished.set(true);
                timeoutSubject.c(true);
            }
        }
    }

    /**
     * Opens the status screen for the first non-null bundle key among the saved orders-by-bundle
     * and makes that bundle current. When the bundle has addresses, its first address becomes the
     * draft start. Keys are cast to OrderBundle. Nothing happens when bundles are disabled, the
     * map is empty or every key is null; the caller still finishes in that case.
     */
    private void openBundleStatus() {
        if (!isBundlesEnabled())
            return;
        AppPreferences prefs = AppPreferences.getInstance();
        Map<?, ?> bundlesList = prefs.getOrdersByBundle();
        if (!bundlesList.isEmpty()) {
            for (Object key : bundlesList.keySet()) {
                OrderBundle bundle = (OrderBundle) key;
                if (bundle != null) {
                    prefs.setCurrentBundleId(bundle.getId());
                    prefs.setOrderBundle(bundle);
                    List<AddressData> addrs = bundle.getAddresses();
                    if (addrs != null && !addrs.isEmpty()) {
                        AddressData addr = addrs.get(0);
                        if (addr != null) {
                            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(addr);
                            OrderManager.getInstance().setDraftStart(addressBeforeCreating);
                        }
                    }

                    // Marks the bundle as opened before leaving; this instance then finishes.
                    prefs.setBundleOpened(true);

                    BundlesStatusActivity.start(this);
                    finish();
                    return;
                }
            }
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        context.startActivity(intent);
    }

    /**
     * The map is copied into a HashMap, which is Serializable, under the key that readPushExtras
     * looks for. A null or empty map starts the activity with no push extra.
     */
    public static void startWithPushExtras(Context context, Map<String, String> pushExtras){
        Intent intent = new Intent(context, InitialActivity.class);
        if(pushExtras != null && !pushExtras.isEmpty()){
            intent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap<>(pushExtras));
        }
        context.startActivity(intent);
    }

    @Override
    protected void handleNoAccess() {
        // Requests permissions only when some are still missing; onAccessGranted continues the
        // start once they are granted.
        if (hasRequiredPermissions())
            return;

        requestRequiredPermissions();
    }

    @Override
    protected void onAccessGranted() {
        // Restarts the load chain through onSplashReady only if every required permission is now
        // held.
        if (hasRequiredPermissions()) {
            dismissPermissionsRequest();
            onSplashReady();
            showProgressBar();
        }
    }

    @Override
    public void onCallPressed() {
        // With no support phone configured nothing happens and the activity stays open.
        String sToCall = AuthStorage.getInstance().getSupportPhone();

        if (!TextUtils.isEmpty(sToCall)) {
            PhoneUtils.dial(this, sToCall);

            finish();
        }
    }

    @Override
    public void onChooseVtmPressed() {
        super.openVtmSelection();
    }

    protected void showBlackListDialog() {
        // The listener is this activity, so the dialog's callbacks arrive in this class's listener
        // methods.
        BlacklistDialog dialog = new BlacklistDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }

    /**
     * Called after the config chain succeeds. It chooses between city selection, VTM selection and
     * push-driven screens. The branch that calls loadStartupData returns without finishing,
     * because that chain finishes the activity itself.
     */
    public void proceedToNextScreen() {
        PushHelper pushHelper = PushHelper.getInstance();

        AppConfig appConfig = AppConfig.getInstance();

        if (AppConfig.getInstance().isCitySelectionRequired()) {
            SelectCityActivity.startRequired(this);
        } else if (!isVtmPreset() && !appConfig.hasSingleVtm() || !appConfig.hasCurrentVtm() && !appConfig.hasCurrentCity()) {
            boolean exit = false;

            // exit=false is handed to each push target screen. The news and balance screens fall
            // through to save the city, start analytics and finish below.
            if (pushHelper.isNewsPush())
                NewsActivity.start(this, true, -1, getActionFlag(), exit);
            else if (pushHelper.isCompanyBalancePush() && isCompanyClient() || pushHelper.isCardBalancePush() && hasCardPayment()) {
                BalanceDetailActivity.start(this, getOrderType());

            } else if (pushHelper.isOrdersHistoryPush()) {
                // Returns here without finishing. The callback, when run, opens the main screen
                // and performs the city and analytics steps.
                OrdersHistoryActivity.start(this, exit, () -> {
                    openMainWithOrders();
                });

                return;
            } else if (!pushHelper.isOrderPush() || !pushHelper.isForOtherVtm()) {
                // Without a current-orders push the full startup load runs, and that chain
                // finishes the activity.
                if (!pushHelper.isCurrentOrdersPush()) {
                    saveCurrentCity();

                    initAnalyticsServices();

                    loadStartupData();

                    return;
                } else {
                    // When orders exist but not multiple ones, the first listed order is selected
                    // and routing decides the screen; routeToNextScreen finishes only when it
                    // launches something. Otherwise the main screen opens and the code below
                    // finishes.
                    if (OrderManager.getInstance().hasOrders() && !OrderManager.getInstance().hasMultipleOrders()) {
                        List<Order> orders = OrderManager.getInstance().getOrdersList();
                        if (orders != null && !orders.isEmpty()) {
                            Order order = orders.get(0);

                            if (order != null) {
                                OrderManager.getInstance().selectOrder(order.getOrderId());

                                saveCurrentCity();

                                initAnalyticsServices();

                                routeToNextScreen(false, String.valueOf(order.getOrderId()));
                            }
                        }

                        return;
                    } else {
                        MainActivity.start2(this);
                    }
                }
            } else {
                // Marks the VTM as switched before the deferred restart. With no push data nothing
                // happens and the activity stays open.
                if (pushHelper.getPushData() != null) {
                    pushHelper.setVtmSwitched(true);
                    runDeferred(() -> openFromPush(pushHelper, appConfig));
                }
                return;
            }

            saveCurrentCity();

            initAnalyticsServices();
        } else {
            AppConfig.getInstance().resetVtmSelection();
            SelectVtmActivity.start(this);
        }

        finish();
    }

    /**
     * Tracking is enabled for authorised users and disabled otherwise; the info sends that follow
     * run in either case.
     */
    private void initAnalyticsServices() {
        if (AppSettings.getInstance().isAuthorized())
            Analytics.getInstance().enableTracking();
        else
            Analytics.getInstance().disableTracking();

        Analytics.getInstance().sendUserInfo();
        Analytics.getInstance().sendDeviceInfo();
        Analytics.getInstance().sendAppVersion();
        Analytics.getInstance().sendVtmInfo();
        Analytics.getInstance().sendLocationInfo();
        Analytics.getInstance().sendClientInfo();
    }

    /**
     * Subscribes to the three readiness signals, then to the driver and account status checks, and
     * routes on the combined result. The handler returns early without finishing on a false
     * result, a missing network, a handled push order, or a city switch that restarts loading.
     * Every other path runs finishStartup and then finishes.
     */
    private void loadStartupData() {
        final OrderManager orderManager = OrderManager.getInstance();
        final AppPreferences prefs = AppPreferences.getInstance();
        final AppSettings appSettings = AppSettings.getInstance();
        final GuidesProvider guidesProvider = GuidesProvider.getInstance();

        b_2 orderListLoadingDisposable = combineReadyFlags()
                .B(this::loadDriverStatus)
                .B(this::loadCarStatus)
                .a0(Schedulers.io())
                .S(AndroidSchedulers.mainThread())
                .X(aBoolean -> {
                    hideProgressBar();

                    // A false combined value ends here with the splash still open.
                    if (!aBoolean)
                        return;

                    if (!ApplicationProvider.getInstance().isNetworkAvailable(getApplicationContext())) {
                        showNetworkErrorDialog(this);
                        return;
                    }

                    // Auth opens in four cases: auth required and not logged in; auth required and
                    // re-auth needed; an auth link in the intent with a non-empty stored phone; or
                    // an incomplete profile with an empty phone. In all of them the activity then
                    // finishes.
                    if (appSettings.isAuthRequired() && !appSettings.isLoggedIn() || appSettings.isAuthRequired() && appSettings.isReauthRequired() ||
                            appSettings.hasAuthLink(getIntent()) && appSettings.getPhone() != null && !appSettings.getPhone().isEmpty() ||
                            needsProfileCompletion() && appSettings.getPhone().isEmpty()) {
                        AuthActivity.start(this);
                    } else {
                        appSettings.onStartupCompleted();

                        appSettings.updateLaunchInfo();

                        // The pushed order id, passed to routeToNextScreen when a single order is
                        // selected below.
                        String orderId = PushHelper.getInstance().getOrderId();

                        if (handlePendingOrders())
                            return;

                        int orderCount = orderManager.getOrderCount();
                        // Bundles count only when the feature is on, so with bundles off a saved
                        // bundle can't affect the choice.
                        int bundlesCount = isBundlesEnabled() ? prefs.getBundlesCount() : 0;

                        // Examples: 0 orders and 1 bundle with the bundle flow unfinished opens
                        // the bundle status. 1 order and 0 bundles selects that order and routes.
                        // 2 orders, or 1 order plus 1 bundle, opens the current-orders list while
                        // the flow is unfinished. Otherwise the news, guides, policy and city
                        // checks follow.
                        if (bundlesCount == 1 && orderCount == 0 && !prefs.isBundleFlowFinished()) {
                            openBundleStatus();
                        } else if (orderCount == 1 && bundlesCount == 0) {
                            orderManager.selectOrder(orderManager.getOrdersList().get(0).getOrderId());
                            // The first listed order is selected. Routing may launch nothing, in
                            // which case the activity still finishes below.
                            routeToNextScreen(PushHelper.getInstance().isAutoSelectCrew(), orderId);
                        } else if ((orderCount >= 1 || bundlesCount >= 1) && !prefs.isBundleFlowFinished()) {
                            CurrentOrdersActivity.launch(this, getDefaultTab());
                        } else {
                            hideProgressBar();

                            // News wins over guides, and guides win over the privacy policy; news
                            // and the policy are shown only to authorised users, guides to anyone.
                            if ((appSettings.hasNewOffer() || appSettings.hasUnreadNews()) && appSettings.isAuthorized()) {
                                NewsActivity.start(this, true, -1, getNewsMode(), false);
                                appSettings.markNewsShown();
                            } else if (guidesProvider.isGuidesEnabled() && guidesProvider.hasUnseenGuides()) {
                                GuidesActivity.start(this, true);
                                Analytics.getInstance().trackGuidesShown();
                            } else if (appSettings.isAuthorized() && appSettings.isPrivacyPolicyPending()) {
                                PrivacyPolicyActivity.launch(this, 1);
                            } else {
                                // The departure from the intent is parsed only once per instance.
                                // applyDepartureAddress restarts loading only when the departure
                                // lies in a different city (addressResolved): then this return
                                // skips finishStartup and finish; in the same city the start goes on.
                                if (departureOrder == null) {
                                    departureOrder = parseDepartureFromIntent();

                                    if (departureOrder != null) {
                                        OrderManager.getInstance().setDraftStart(departureOrder);
                                        OrderManager.getInstance().setDepartureFromLink(true);
                                        applyDepartureAddress(departureOrder);
                                        if (addressResolved)
                                            return;
                                    }
                                }

                                if (!addressResolved)
                                    addressResolved = CityDetector.getInstance().isCityDetected();

                                // When auto-detection is off or the city is already settled, the
                                // main screen opens directly; otherwise the device location
                                // decides.
                                if (!isAutoCityDetectionEnabled() || addressResolved) {
                                    restoreClientFromPush();
                                    MainActivity.start2(this);
                                } else if (hasCurrentLocation()) {
                                    CityZone currentZone = findCityByLocation();

                                    if (currentZone != null) {
                                        VtmInfo zoneVtm = findVtmByLocation();

                                        if (zoneVtm != null) {
                                            // A zone with its own VTM switches both city and VTM
                                            // and saves them, then reruns the layout and load
                                            // steps. This instance returns without finishing and
                                            // goes through loading again.
                                            AppConfig.getInstance().setSelectedVtm(zoneVtm);
                                            AppConfig.getInstance().setDefaultCity(currentZone);
                                            AppConfig.getInstance().setSelectedCity(currentZone);
                                            AppConfig.getInstance().setCityConfirmed(true);
                                            AppConfig.getInstance().setCurrentCity(currentZone);
                                            AppConfig.getInstance().setCurrentVtm(zoneVtm);
                                            AppConfig.getInstance().save();
                                            onLayoutReady();
                                            onSplashReady();

                                            return;
                                        }

                                        // With one VTM the city is set and the main screen opens.
                                        // With several, the city is saved and the user chooses a
                                        // VTM for it.
                                        if (!hasSeveralVtms()) {
                                            AppConfig.getInstance().setSelectedCity(currentZone);
                                            AppConfig.getInstance().setCityConfirmed(true);
                                            AppConfig.getInstance().setCurrentCity(currentZone);

                                            MainActivity.start2(this);
                                        } else {
                                            AppConfig.getInstance().setCurrentCity(currentZone);
                                            AppConfig.getInstance().save();

                                            // For a departure that came from a link, detection is
                                            // reset before the user chooses.
                                            if (departureOrder != null) {
                                                CityDetector.getInstance().resetDetection();
                                            }

                                            SelectVtmActivity.startForCity(this);
                                        }
                                    } else if (canSelectCity() && !CityDetector.getInstance().isCitySelected()) {
                                        if (departureOrder != null) {
                                            CityDetector.getInstance().resetDetection();
                                        }

                                        SelectCityActivity.start(this);
                                    } else {
                                        MainActivity.start2(this);
                                    }
                                } else {
                                    MainActivity.start2(this);
                                }
                            }
                        }
                    }
                    finishStartup();
                    finish();
                }, throwable -> {
                    // Hides the progress bar, shows a dialog that matches the error type, and
                    // reports every error, including those that got a specific dialog.
                    hideProgressBar();

                    if (throwable instanceof AuthErrors.NoAccessError)
                        showNoAccessDialog();
                    else if (throwable instanceof AuthErrors.ConnectionError)
                        showConnectionRetryDialog();
                    else if (throwable instanceof AuthErrors.BlacklistedError)
                        showBlackListDialog();
                    else
                        showErrorDialog(this);

                    ErrorReporter.getInstance().report(throwable);
                });

        // Kept in the inherited compositeDisposable, alongside the init chain.
        compositeDisposable.a(orderListLoadingDisposable);
    }

    /**
     * Ignores the combined flag; the status request alone decides the value passed on.
     */
    private p_2<Boolean> loadDriverStatus(Boolean aBoolean) throws Exception {
        return fetchDriverStatus();
    }

    private p_2<Boolean> loadCarStatus(Boolean aBoolean) throws Exception {
        return fetchAccountStatus();
    }

    /**
     * Only the configured current VTM is copied into ApplicationProvider.
     */
    private void saveCurrentCity() {
        VtmInfo vtmInfo = AppConfig.getInstance().getCurrentVtm();

        ApplicationProvider.getInstance().setCurrentVtm(vtmInfo);
    }

    /**
     * True only when a current client exists, its name is empty and a profile is required; a null
     * client gives false.
     */
    private boolean needsProfileCompletion() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getCurrentClient();

        return clientInfo != null && TextUtils.isEmpty(clientInfo.getName())
                && AppSettings.getInstance().isProfileRequired();
    }

    /**
     * Returns 1 when the push data's is_action value equals "true" ignoring case, so "TRUE" counts
     * too. Returns -1 when the data, the key or the value is missing, or the value is anything
     * else.
     */
    private int getActionFlag() {
        Map<String, String> pushData = PushHelper.getInstance().getPushData();

        if (pushData != null && !pushData.isEmpty()) {
            String isActionStr = pushData.get("is_action");

            if (isActionStr != null) {
                if (isActionStr.equalsIgnoreCase("true"))
                    return 1;
            }
        }

        return -1;
    }

    /**
     * Company balance is checked first, so a push that reports both gives 1. Card alone gives 2,
     * and neither gives 0.
     */
    private int getOrderType() {
        PushHelper pushHelper = PushHelper.getInstance();

        if (pushHelper.isCompanyBalancePush())
            return 1;
        else if (pushHelper.isCardBalancePush())
            return 2;

        return 0;
    }

    /**
     * Matches the push's client_id against the known clients and returns the first client with
     * that id. Missing push data, clients or id, or an id of zero or less, give null.
     */
    private ClientInfo findClientInfo() {
        Map<String, String> pushData = PushHelper.getInstance().getPushData();

        if (pushData != null && !pushData.isEmpty()) {
            List<ClientInfo> clients = ClientInfoProvider.getInstance().getClients();

            if (clients != null && !clients.isEmpty()) {
                String clientIdStr = pushData.get("client_id");

                if (clientIdStr != null && !clientIdStr.isEmpty()) {
                    int clientId = NumberUtils.toInt(clientIdStr);

                    if (clientId <= 0)
                        return null;

                    for (ClientInfo item : clients) {
                        if (item != null && item.getId() == clientId) {
                            return item;
                        }
                    }
                }
            }
        }

        return null;
    }

    private boolean isCompanyClient() {
        ClientInfo clientInfo = findClientInfo();

        return clientInfo != null && clientInfo.isCompany();
    }

    private boolean hasCardPayment() {
        ClientInfo clientInfo = findClientInfo();

        return clientInfo != null && clientInfo.hasCardPayment();
    }

    /**
     * Starts at -1, and a new offer leaves it there; only unread news without a new offer gives 1.
     */
    private int getNewsMode() {
        int newsMode = -1;

        if (AppSettings.getInstance().hasNewOffer())
            newsMode = -1;
        else if (AppSettings.getInstance().hasUnreadNews())
            newsMode = 1;

        return newsMode;
    }

    /**
     * Runs first in onCreate, so PushHelper holds the extras from startWithPushExtras before any
     * push check reads them.
     */
    private void readPushExtras() {
        Intent intent = getIntent();

        if (intent != null) {
            HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("ru.zenrenix.taxophone.push_extra");
            if (params != null) {
                PushHelper.getInstance().setPushData(params);
            }
        }
    }

    /**
     * Both paths end with intentSubject emitting true. onDeepLinkResolved handles resolver success
     * and failure alike, and a null intent signals at once.
     */
    private void resolveAppLinks() {
        Intent intent = getIntent();

        if (intent != null) {
            u5.a_2.b()
                    .a(intent)
                    .addOnSuccessListener(this, pendingDynamicLinkData -> onDeepLinkResolved(intent, pendingDynamicLinkData))
                    .addOnFailureListener(this, e -> onDeepLinkResolved(intent, null));
        } else {
            intentSubject.c(true);
        }
    }

    private void setupAppSettings() {
        Analytics.getInstance().initSessionTracking();
        Analytics.getInstance().initScreenTracking();
        Analytics.getInstance().initErrorTracking();
        Analytics.getInstance().initEventTracking();
        Analytics.getInstance().initPushTracking();
    }

    /**
     * Saved addresses load only when the current address is configured; the startup-finished event
     * is tracked either way.
     */
    private void finishStartup() {
        if (AddressRepository.getInstance().isCurrentAddressConfigured(this))
            AddressRepository.getInstance().loadAddresses();

        Analytics.getInstance().trackStartupFinished();
    }

    // Задержка загрузки. Используется, чтобы показать сплеш до либо в момент
    // получения текущих координат, не дольше 2 с.
    private void startTimeoutTimer() {
        // onTimerExpired releases the wait if coordinates haven't already; disposeTimer cancels
        // this timer when they have.
        timerDisposable = p8.b_2
                .E(2_000, TimeUnit.MILLISECONDS)
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(this::onTimerExpired, ErrorReporter.getInstance()::report);
    }

    /**
     * Switches the city, and the VTM too when one serves it, only when the current VTM, the
     * current city and the departure's city are all known and the departure's city differs. It
     * then saves, sets addressResolved and reruns onLayoutReady and onSplashReady, so loading
     * starts again for the new city.
     */
    private void applyDepartureAddress(AddressBeforeCreating departureOrder) {
        if (departureOrder != null) {
            CityZone currentCity = AppConfig.getInstance().getCurrentCity();
            VtmInfo currentVtm = AppConfig.getInstance().getCurrentVtm();
            CityZone orderCity = CityDetector.getInstance().findCity(departureOrder, false);

            if (currentVtm != null && currentCity != null && orderCity != null && !currentCity.equals(orderCity)) {
                // The current VTM must have zones, though only the full VTM list is searched
                // below.
                List<CityZone> vtmZones = currentVtm.getGeoObjects();

                if (vtmZones != null && !vtmZones.isEmpty()) {
                    List<VtmInfo> allVtms = AppConfig.getInstance().getVtms();

                    if (allVtms != null && !allVtms.isEmpty()) {
                        VtmInfo targetVtm = null;

                        // The labelled break leaves both loops at the first VTM, in list order,
                        // that has a zone equal to the departure's city.
                        search:
                        for (int i = 0, s = allVtms.size(); i < s; ++i) {
                            VtmInfo vtm = allVtms.get(i);
                            List<CityZone> zones = vtm.getGeoObjects();

                            if (zones != null && !zones.isEmpty()) {
                                for (int j = 0, s2 = zones.size(); j < s2; ++j) {
                                    CityZone zone = zones.get(j);

                                    if (zone.equals(orderCity)) {
                                        targetVtm = vtm;
                                        break search;
                                    }
                                }
                            }
                        }

                        AppConfig appConfig = AppConfig.getInstance();

                        // Example: current city A, departure in city B, and B served by VTM 2.
                        // City and VTM become B and 2. If no VTM lists B, only the city changes
                        // and the current VTM stays.
                        if (targetVtm != null) {
                            appConfig.setSelectedVtm(targetVtm);
                            appConfig.setDefaultCity(orderCity);
                            appConfig.setSelectedCity(orderCity);
                            appConfig.setCityConfirmed(true);
                            appConfig.setCurrentCity(orderCity);
                            appConfig.setCurrentVtm(targetVtm);
                        } else {
                            appConfig.setDefaultCity(orderCity);
                            appConfig.setSelectedCity(orderCity);
                            appConfig.setCityConfirmed(true);
                            appConfig.setCurrentCity(orderCity);
                        }

                        appConfig.save();

                        addressResolved = true;

                        onLayoutReady();
                        onSplashReady();
                    }
                }
            }
        }
    }

    private void saveDeepLink(Uri deepLink) {
        AppSettings.getInstance().setDeepLink(deepLink);
    }

    /**
     * The VTM address falls back to service_address when demo_server_address is empty. All three
     * addresses must be non-empty, and the client address must differ from the other two. With the
     * fallback in effect, both inequality checks reduce to reg differing from client.
     */
    private boolean isServerAddressConfigured() {
        String regAddress = getString(R.string.service_address);
        String clientAddress = getString(R.string.client_service_address);
        String vtmsAddress = getString(R.string.demo_server_address).isEmpty() ? getString(R.string.service_address) : getString(R.string.demo_server_address);

        boolean result = !TextUtils.isEmpty(regAddress) && !TextUtils.isEmpty(clientAddress) && !TextUtils.isEmpty(vtmsAddress)
                && !regAddress.equals(clientAddress) && !clientAddress.equals(vtmsAddress);

        return result;
    }

    /**
     * Time errors are dropped with no dialog and no report. A config error gets the network
     * dialog, a deprecated version gets the update dialog, and a missing server address gets its
     * own error screen.
     */
    private void handleLoadError(Throwable throwable) {
        if (throwable instanceof ServerAddressMissingException) {
            showServerAddressError();
        } else if (throwable instanceof AppConfig.DeprecatedVersionException) {
            showDeprecatedVersionDialog(this);
        } else if (throwable instanceof AppConfig.ConfigException) {
            ErrorReporter.getInstance().report(throwable);
            showNetworkErrorDialog(this);
        } else if (!(throwable instanceof TimeProvider.TimeException)) {
            ErrorReporter.getInstance().report(throwable);
            super.showErrorDialog(this);
        }
    }

    /**
     * Posted from onDeprecatedAcknowledged after the store page starts; it sets RESULT_FIRST_USER
     * after prepareFinish, then finishes.
     */
    private void finishWithResult() {
        prepareFinish();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void showProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    /**
     * From API 23, both location permission and GPS are needed; below that, GPS alone is enough.
     * Otherwise the wait is released at once, and the 2 s timer never starts.
     */
    private void checkPermissionsAndLocate() {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            if (hasLocationPermission() && isGpsEnabled()) {
                requestLocationUpdate();
                startTimeoutTimer();
                return;
            }
        } else if (isGpsEnabled()) {
            requestLocationUpdate();
            startTimeoutTimer();
            return;
        }

        ErrorReporter.getInstance().log(getClass(), "Initial_load", "gps disabled");

        disposeTimer();
        completeInitialLoad();
    }

    /**
     * When PromoManager already knows the location no request is made, and only the timer ends the
     * wait.
     */
    private void requestLocationUpdate() {
        if (!PromoManager.getInstance().isLocationKnown()) {
            requestCurrentLocation(this::onLocationReceived, false);
        }
    }

    private void applyProgressBarColor() {
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setBackgroundColor(computeProgressBarColor());
    }

    /**
     * Example: a dark splash with brightness 40 gets its average color lightened by 0.45; a bright
     * one at 200 gets it darkened by 0.65.
     */
    private int computeProgressBarColor() {
        int bgId = R.drawable.splash;
        int color = BitmapUtils.getAverageColor(bgId);
        int brightness = BitmapUtils.getBrightness(color);

        if (brightness < 127)
            return BitmapUtils.lighten(color, 0.45f);
        else
            return BitmapUtils.darken(color, 0.65f);
    }

    /**
     * Only a false state or an error shows the error dialog; a true state needs no action here.
     */
    private void subscribeAuthState() {
        stateDisposable = ApplicationProvider.getInstance().observeAuthState()
                .q0(Schedulers.io())
                .X(AndroidSchedulers.mainThread())
                .m0(aBoolean -> handleAuthResult(aBoolean), throwable -> handleAuthError(throwable));
    }

    /**
     * Bundle.getLong returns 0 for a missing key, and a null intent or null extras give -1.
     * openFavoriteAddress treats both as no favourite.
     */
    private long getFavoriteId() {
        Intent intent = getIntent();
        if(intent == null) return  -1; else {
            Bundle extras = intent.getExtras();
            if(extras == null) return -1;
            else return extras.getLong("FAVORITE_ID");
        }
    }

    /**
     * The lookup runs in the background and writes the JSON departure into the intent.
     * loadStartupData picks it up only if it is written before that handler first reads
     * DEPARTURE_STRING.
     */
    private void openFavoriteAddress() {
        long favoriteId = getFavoriteId();
        boolean isFavoriteClient = favoriteId > 0;
        if(isFavoriteClient) {
            ShortcutAddresses.setSelectedShortcutAddrId(favoriteId);
            // The favourite the id names is the departure the start goes on with (parseDepartureFromIntent)
            pendingDisposable = t_2.o(() -> AddressManager.getSavedAddress(ShortcutAddresses.getSelectedShortcutAddrId()))
                    .D(Schedulers.io())
                    .u(AndroidSchedulers.mainThread())
                    .B(address -> getIntent().putExtra("DEPARTURE_STRING", new Gson().toJson(new AddressBeforeCreating(address))), ErrorReporter.getInstance()::report);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: push extras are read before anything checks push data, and the link
        // resolver and location wait start here so their signals can feed combineReadyFlags later.
        super.onCreate(savedInstanceState);
        readPushExtras();
        subscribeAuthState();

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setupAppSettings();

        resolveAppLinks();
        checkPermissionsAndLocate();
        applyProgressBarColor();
        openFavoriteAddress();
        logAppStart();

        int statusBarId = R.drawable.splash;
        getWindow().setNavigationBarColor(BitmapUtils.getDominantColor(statusBarId));
    }

    /**
     * Returns true only when an order push was acted on. A push for another VTM schedules a
     * restart but still returns false, so the caller goes on routing. The order id must be numeric
     * for Long.parseLong. Push data and type are cleared before routing, so a later pass doesn't
     * see them.
     */
    private boolean handlePendingOrders() {
        PushHelper pushHelper = PushHelper.getInstance();

        if (pushHelper.isProcessed())
            return false;

        if (pushHelper.isForOtherVtm() && !pushHelper.isVtmSwitched()) {
            pushHelper.setVtmSwitched(true);
            runDeferred(() -> openMainFromPush(pushHelper));
        } else if (pushHelper.isOrderPush() && pushHelper.canOpenOrder()) {
            String orderId = pushHelper.getOrderId();

            if (orderId != null && !orderId.isEmpty()) {
                OrderManager.getInstance().selectOrder(Long.parseLong(orderId));

                boolean isAutoSelect = pushHelper.isAutoSelectCrew();

                pushHelper.setPushData(null);

                pushHelper.setPushType(null);

                routeToNextScreen(isAutoSelect, orderId);

                return true;
            }
        }

        return false;
    }

    /**
     * Disposes only a live handle and skips null or already-disposed ones, so calling it twice is
     * harmless.
     */
    private void disposeTimer() {
        if (timerDisposable != null && !timerDisposable.k()) {
            timerDisposable.e();
            timerDisposable = null;
        }
    }

    private void disposePendingDisposable() {
        if (pendingDisposable != null && !pendingDisposable.k()) {
            pendingDisposable.e();
            pendingDisposable = null;
        }
    }

    private void disposeStateDisposable() {
        if (stateDisposable != null && !stateDisposable.k()) {
            stateDisposable.e();
            stateDisposable = null;
        }
    }

    /**
     * URL-decodes the whole URI string as UTF-8, so an escape such as %3D becomes = and a +
     * becomes a space. On any error it reports and returns the input unchanged, as it also does
     * for null or empty input.
     */
    private Uri decodeUri(Uri deepLink) {
        if (deepLink != null) {
            String raw = deepLink.toString();
            if (!raw.isEmpty()) {
                try {
                    String decoded = URLDecoder.decode(raw, StandardCharsets.UTF_8.name());
                    return Uri.parse(decoded);
                } catch (Throwable error) {
                    ErrorReporter.getInstance().report(error);
                }
            }
        }
        return deepLink;
    }

    /**
     * Returns null when there is no intent or no DEPARTURE_STRING; otherwise it returns the
     * departure parsed by Gson.
     */
    private AddressBeforeCreating parseDepartureFromIntent() {
        Intent intent = getIntent();
        if (intent == null)
            return null;

        String departureJson = intent.getStringExtra("DEPARTURE_STRING");
        if (!TextUtils.isEmpty(departureJson))
            return new Gson().fromJson(departureJson, AddressBeforeCreating.class);

        return null;
    }

    private void onLocationReceived(Location location) {
        onCoordsObtained();
    }

    /**
     * Cancels the timer before releasing the wait, so the timer can't fire afterwards.
     */
    private void onCoordsObtained() {
        if (!loadFinished.get())
            ErrorReporter.getInstance().log(getClass(), "Initial_load", "exit by coords obtained");

        disposeTimer();
        completeInitialLoad();
    }

    @Override
    protected void onDestroy() {
        disposeTimer();
        disposePendingDisposable();
        disposeStateDisposable();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        stopNetworkMonitoring();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startNetworkMonitoring();
    }

    public void logAppStart() {
        Analytics.getInstance().logEvent("on_app_start", new Bundle());
    }

    /**
     * Logs "exit by timer" only when coordinates haven't already released the wait.
     */
    private void onTimerExpired() {
        if (!loadFinished.get())
            ErrorReporter.getInstance().log(getClass(), "Initial_load", "exit by timer");

        completeInitialLoad();
    }

    /**
     * Link data from the resolver takes priority; without it, the intent's own data URI is decoded
     * and stored instead. syncLocalState applies and clears the stored link before intentSubject
     * emits.
     */
    private void onDeepLinkResolved(Intent intent, u5.b_2 linkData) {
        Uri deepLink = null;
        if (linkData != null) {
            deepLink = linkData.a();

            if (deepLink != null) {
                saveDeepLink(deepLink);
            }
        } else {
            Uri intentData = intent.getData();

            if (intentData != null) {
                deepLink = decodeUri(intentData);

                saveDeepLink(deepLink);
            }
        }

        syncLocalState();

        intentSubject.c(true);
    }

    /**
     * combineBooleans gives true only when the ready flag, the timeout signal and the intent
     * signal are all true.
     */
    private o_2<Boolean> combineReadyFlags() {
        return o_2.g0(
                ApplicationProvider.getInstance().observeReady(),
                timeoutSubject,
                intentSubject,
                InitialActivity::combineBooleans);
    }

    /**
     * Example: (true, true, false) gives false.
     */
    private static Boolean combineBooleans(Boolean a, Boolean b, Boolean c) throws Exception {
        return a && b && c;
    }

    @Override
    public void onConfirm() {
        finish();
    }

    @Override
    public void onDeprecatedAcknowledged() {
        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();

        Uri marketUri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);

        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);

            new Handler(Looper.getMainLooper())
                    .post(this::finishWithResult);
        } else {
            showMessageInView(findViewById(R.id.screen_root), R.string.play_market_not_exists_error_msg, false);
        }
    }

    @Override
    public void onTryAgainPressed() {
        // Retrying reruns the whole init chain, starting from the server-address check.
        onSplashReady();
    }

    @Override
    public void onSplashReady() {
        // Without permissions it hides the progress bar and asks again. Otherwise it runs the
        // config chain, sending success to continueLoading and failure to handleLoadError.
        // buildCoreDataCompletable, loadFinanceDataIfNeeded and loadActiveOrders are called while
        // the chain is being built, so their VTM and auth checks use the state at that moment.
        if (!hasRequiredPermissions()) {
            hideProgressBar();

            requestRequiredPermissions();
        } else {
            b_2 initDisposable = checkServerAddresses()
                    .D(Schedulers.io())
                    .l(this::checkSession)
                    .m(InitialActivity::loadCityList)
                    .e(buildCoreDataCompletable())
                    .e(loadFinanceDataIfNeeded())
                    .e(loadActiveOrders())
                    .u(Schedulers.io())
                    .u(AndroidSchedulers.mainThread())
                    .B(this::continueLoading, this::handleLoadError);

            compositeDisposable.a(initDisposable);
        }
    }

    @Override
    public void onLayoutReady() {
        PromoManager.getInstance().handleIntent(getIntent());
    }

    @Override
    public void onNeutral() {
        super.onNeutral();
    }

    @Override
    public void onExitPressed() {
        finish();
    }

    /**
     * When the addresses aren't configured, no server config is loaded and true is passed on,
     * which makes checkSession skip validation.
     */
    private t_2<Boolean> checkServerAddresses() {
        if (isServerAddressConfigured()) {
            return AppConfig.getInstance().loadServerConfig();
        } else {
            return t_2.q(true);
        }
    }

    /**
     * A true argument yields true without validating the session.
     */
    private t_2<Boolean> checkSession(boolean skip) {
        if (skip) {
            return t_2.q(true);
        }
        return AppConfig.getInstance().validateSession();
    }

    /**
     * Fails with ServerAddressMissingException only when a current VTM exists with a null or empty
     * key; having no VTM at all passes.
     */
    private p8.b_2 buildCoreDataCompletable() {
        VtmInfo vtm = AppConfig.getInstance().getCurrentVtm();
        if (vtm != null && (vtm.getTmKey() == null || vtm.getTmKey().isEmpty())) {
            return p8.b_2.p(new ServerAddressMissingException());
        } else {
            return p8.b_2.h();
        }
    }

    /**
     * The applied deep link is cleared, so it is applied only once.
     */
    private void syncLocalState() {
        AppSettings appSettings = AppSettings.getInstance();

        if (appSettings.hasDeepLink()) {
            appSettings.applyDeepLink();
            appSettings.clearDeepLink();
        }
    }

    /**
     * Returns after the first VTM whose key matches, whether or not the city changed. An empty id
     * or no match changes nothing, and nothing is saved here.
     */
    private void switchToVtm(String vtmId) {
        if (vtmId != null && !vtmId.isEmpty()) {
            CityZone currentCity = AppConfig.getInstance().getCurrentCity();

            for (VtmInfo vtm : AppConfig.getInstance().getVtms()) {
                if (vtm != null && vtm.getTmKey().equals(vtmId)) {
                    List<CityZone> cities = vtm.getGeoObjects();

                    // Switch to the first city of the VTM when the current city doesn't belong to it
                    if (cities != null && !cities.isEmpty() && !cities.contains(currentCity)) {
                        CityZone firstCity = cities.get(0);

                        if (firstCity != null) {
                            AppConfig.getInstance().setDefaultCity(firstCity);
                            AppConfig.getInstance().setSelectedCity(firstCity);
                            AppConfig.getInstance().setCityConfirmed(true);
                            AppConfig.getInstance().setCurrentCity(firstCity);
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * Unauthorised users skip the finance request.
     */
    private p8.b_2 loadFinanceDataIfNeeded() {
        if (AppSettings.getInstance().isAuthorized())
            return ClientInfoProvider.getInstance().loadFinanceData().p();
        else
            return p8.b_2.h();
    }

    /**
     * Active orders load only for a current-orders push and an authorised user.
     */
    private p8.b_2 loadActiveOrders() {
        if (PushHelper.getInstance().isCurrentOrdersPush() && AppSettings.getInstance().isAuthorized())
            return OrderManager.getInstance().loadOrders();
        else
            return p8.b_2.h();
    }

    private void continueLoading() {
        proceedToNextScreen();
    }

    /**
     * Unauthorised users get true without a request; fetchAccountStatus follows the same rule.
     */
    private o_2<Boolean> fetchDriverStatus() {
        if (AppSettings.getInstance().isAuthorized())
            return ApplicationProvider.getInstance().loadEmployeeStatus();
        else
            return o_2.O(true);
    }

    private o_2<Boolean> fetchAccountStatus() {
        if (AppSettings.getInstance().isAuthorized())
            return ApplicationProvider.getInstance().loadEmployeeAccount();
        else
            return o_2.O(true);
    }

    /**
     * If crew selection is pending, the flag is cleared and crew selection opens: automatically,
     * or manually when the order is active, no id was given or the push allows opening it. The
     * activity finishes even if neither opens. If feedback is pending, the payment calc is reset
     * and the finish-order screen opens. Otherwise it returns without finishing, and since
     * routingDone stays set, later calls do nothing.
     */
    private void routeToNextScreen(boolean autoSelect, String orderId) {

        if (routingDone) {
            return;
        }

        routingDone = true;

        OrderManager orderManager = OrderManager.getInstance();

        if (orderManager.isCrewSelectionPending()) {

            orderManager.setCrewSelectionPending(false);

            if (autoSelect) {
                SelectCrewActivity.startAutoSelect(this);
            } else if (hasActiveOrder(orderId) || orderId == null || PushHelper.getInstance().canOpenOrder()) {
                SelectCrewActivity.launch(this, null);
            }

        } else if (orderManager.isFeedbackPending()) {

            PaymentManager.getInstance().resetCalc();

            FinishOrderActivity.startFinishOrder(this);

        } else {
            return;
        }

        finish();
    }

    private void handleAuthResult(boolean isAuthorized) {
        if (!isAuthorized) {
            showErrorDialog(this);
            hideProgressBar();
        }
    }

    private void handleAuthError(Throwable throwable) {
        showErrorDialog(this);
        hideProgressBar();
        ErrorReporter.getInstance().report(throwable);
    }

    private void openMainFromPush(PushHelper pushHelper) {
        // Sets the push's VTM id, resets ApplicationProvider, restarts this activity without push
        // extras, then finishes.
        AppConfig.getInstance().setCurrentVtmId(pushHelper.getVtmId());

        ApplicationProvider.getInstance().reset();

        InitialActivity.start(this);

        finish();
    }

    private void openMainWithOrders() {
        MainActivity.start2(this);
        saveCurrentCity();
        initAnalyticsServices();
    }

    private void openFromPush(PushHelper pushHelper, AppConfig appConfig) {
        // Unlike openMainFromPush, it first moves the city into the target VTM and restarts with
        // the push extras, so readPushExtras in the new instance sees the same push.
        switchToVtm(pushHelper.getVtmId());

        appConfig.setCurrentVtmId(pushHelper.getVtmId());

        ApplicationProvider.getInstance().reset();

        InitialActivity.startWithPushExtras(this, pushHelper.getPushData());

        finish();
    }
}
