/*
 * Handles the screen opened from a push notification: it keeps the push payload in the shared
 * PushHelper, loads settings, permissions, client infos and the state of any order the push names,
 * and then opens the screen that fits the push type. Routing reads PushHelper and shared
 * singletons such as OrderManager, VtmGroupProvider and AppPreferences, so the payload must be
 * stored before loading starts; onNewIntent ensures this by calling onLayoutReady before
 * onSplashReady. Routing runs through routeByPushType, then routeAfterPush for unmatched types,
 * with finishPendingOrder and handleOrderSelection for order pushes. A failed load either still
 * routes or shows a network error dialog whose retry restarts loading.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Intent;
import android.text.TextUtils;

import application.ApplicationProvider;

import clientinfo.ClientInfoProvider;

import auth.AuthStorage;

import app.crew.CrewTypeManager;

import app.dialogs.NetworkErrorDialog2;

import logging.ErrorReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.zones.CityZone;
import app.zones.VtmInfo;

import app.order.OrderManager;

import p8.p_2;

import app.payment.PaymentManager;

import permissions.PermissionResult;

import preferences.AppPreferences;

import push.PushHelper;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.base.ClientInfoActivity;

import app.util.PhoneUtils;
import app.util.NumberUtils;

import vtm.VtmGroupProvider;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class PushActivity extends ClientInfoActivity implements NetworkErrorDialog2.NetworkErrorListener {

    /**
     * Last order state loaded for the push: set by onOrderStateLoaded and cleared to null when the
     * load fails without a message or with the message "104".
     */
    private OrderForStateResponse orderForStateResponse;

    @Override
    public void onSplashReady() {
        // Steps run in sequence, each receiving the previous step's result: settings, then the
        // permission request, then client infos, then the order state, with Schedulers.io() and
        // the Android main-thread scheduler handed in between them. The outcome reaches
        // onOrderStateLoaded or onOrderStateError, and the subscription is kept in
        // compositeDisposable.
        compositeDisposable.a(
                ApplicationProvider.getInstance()
                        .loadSettings()
                        .a0(Schedulers.io())
                        .S(AndroidSchedulers.mainThread())
                        .B(score -> loadProfileStep(score))
                        .B(permission -> loadClientInfos(permission))
                        .B(orderForStateResponse -> loadOrderForState(orderForStateResponse))
                        .S(Schedulers.io())
                        .S(AndroidSchedulers.mainThread())
                        .X(
                                this::onOrderStateLoaded,
                                this::onOrderStateError
                        )
        );
    }

    @Override
    public void onCallPressed() {
        // The number is looked up for the current VTM, and nothing is dialled when none is stored.
        VtmInfo vtm = VtmGroupProvider.getInstance().getCurrentVtm();
        String phone = AuthStorage.getInstance().getPhone(vtm);
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.dial(this, phone);
        }
    }

    @Override
    public void onLayoutReady() {
        // The payload is a serialized HashMap under the push_extra key; when it is absent, both
        // the data and the type stored in PushHelper become null, overwriting the previous push.
        HashMap<String, String> pushData = (HashMap<String, String>) getIntent().getSerializableExtra("ru.zenrenix.taxophone.push_extra");
        String pushType = null;
        if (pushData != null) {
            pushType = pushData.get("type");
        }
        PushHelper.getInstance().setData(pushData);
        PushHelper.getInstance().setType(pushType);

        // If the VTM group still needs setting up, InitialActivity is started and this screen
        // closes.
        if (VtmGroupProvider.getInstance().needsInitialization()) {
            InitialActivity.start(this);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A push arriving while the activity is alive replaces the stored payload first and then
        // restarts loading, so routing acts on the new data.
        super.onNewIntent(intent);
        onLayoutReady();
        onSplashReady();
    }

    @Override
    public void onTryAgainPressed() {
        onSplashReady();
    }

    @Override
    public void onExitPressed() {
        finish();
    }

    @Override
    public void onChooseVtmPressed() {
        super.navigateToStart();
    }

    private p8.o_2<OrderForStateResponse> loadOrderState() {
        // The push's order id is what gets sent to requestOrderStateByHash.
        String token = PushHelper.getInstance().getOrderId();

        if (token != null && !token.isEmpty()) {
            return OrderManager.getInstance().requestOrderStateByHash(token).G();
        } else {
            // Without an order id no request is made and a new empty OrderForStateResponse is
            // passed on, so pushes unrelated to orders still reach routing.
            return p8.o_2.O(new OrderForStateResponse());
        }
    }

    private void onOrderStateLoaded(OrderForStateResponse response) throws Exception {
        this.orderForStateResponse = response;
        routeByPushType();
    }

    private void onOrderStateError(Throwable throwable) throws Exception {
        ErrorReporter.getInstance().report(throwable);
        // A missing message or the message "104" does not stop routing: the order state is cleared
        // and the push is handled anyway. Any other error opens the network error dialog with this
        // activity as its listener, and its retry calls onSplashReady again.
        if (throwable.getMessage() == null || throwable.getMessage().equals("104")) {
            orderForStateResponse = null;
            routeByPushType();
        } else {
            super.showNetworkErrorDialog(this);
        }
    }

    public void routeByPushType() {
        PushHelper pushHelper = PushHelper.getInstance();

        // Branches are tested in this order and only the first match runs, so a push that is both
        // a special-transport and an order push goes to the bundle flow.
        if (pushHelper.isSpecialTransportPush()) {
            loadSpecialTransportBundles();
        } else if (pushHelper.isOrderPush() && !(pushHelper.isCrewSelectPush() && pushHelper.needsVtmSwitch())) {
            finishPendingOrder();
        } else if (pushHelper.isOrderPush() && pushHelper.isCrewSelectPush()) {
            // After the previous branch, an order crew-select push reaching here needs a VTM
            // switch; it is marked handled and openInitialWithPush is passed to runDeferred.
            // Without payload data nothing opens.
            if (pushHelper.needsVtmSwitch()) {
                if (pushHelper.getData() != null) {
                    pushHelper.setHandled(true);
                    runDeferred(() -> openInitialWithPush(pushHelper));
                }
            }
        } else if (pushHelper.isAuthPush()) {
            AuthActivity.start(this);
        } else if (pushHelper.isSharingPush()) {
            SharingActivity.start(this, SharingActivity.Source.PUSH, null);
        } else if (pushHelper.isNewsPush()) {
            // getActionFlag supplies 1 or -1 from the payload's is_action field.
            NewsActivity.start(this, true, -1, getActionFlag(), false);
            finish();
        } else if ((pushHelper.isBalancePush() && hasClientFlagB()) || (pushHelper.isBonusPush() && isCurrentClientFlagged())) {
            BalanceDetailActivity.start(this, getBalanceDetailType());
        } else if (pushHelper.isOrdersHistoryPush()) {
            OrdersHistoryActivity.start(this, false, this::openMainActivity);
        } else {
            routeAfterPush();
        }
    }

    private void openInitialWithPush(PushHelper pushHelper) {
        // The zone is chosen for the target VTM key before that VTM is selected; app state is then
        // reset, and InitialActivity is started with the original payload before this screen
        // closes.
        selectMatchingBundle(pushHelper.getVtmKey());
        VtmGroupProvider.getInstance().selectVtm(pushHelper.getVtmKey());
        ApplicationProvider.getInstance().resetState();
        InitialActivity.startWithPushExtras(this, pushHelper.getData());
        finish();
    }

    private void openMainActivity() {
        MainActivity.start2(this);
    }

    private void finishPendingOrder() {
        // An open current order only loses address editing, and selection continues. An existing
        // order that is not open resets the payment calculation and opens the finish screen,
        // skipping selection entirely.
        if (OrderManager.getInstance().isCurrentOrderOpen()) {
            OrderManager.getInstance().setAddressEditable(false);
        } else if(OrderManager.getInstance().hasCurrentOrder()) {
            PaymentManager.getInstance().resetCalc();
            FinishOrderActivity.startFinishOrder(this);
            return;
        }
        handleOrderSelection();
    }

    private p_2<PermissionResult> loadProfileStep(Boolean score) throws Exception {
        return getPermissionRequester().requestPermissions();
    }

    private static p_2<List<ClientInfo>> loadClientInfos(PermissionResult permission) throws Exception {
        return ClientInfoProvider.getInstance().fetchClientInfos().G().a0(Schedulers.io());
    }

    private p_2<OrderForStateResponse> loadOrderForState(List orderForStateResponse1) throws Exception {
        return loadOrderState().a0(Schedulers.io());
    }

    public void routeAfterPush() {
        // With a single address, an active order matching the push's order id goes to
        // finishPendingOrder, and pushes that are not order-status pushes open nothing. A status
        // push opens crew selection while orders exist without an assigned driver, and main
        // otherwise.
        if (OrderManager.getInstance().hasSingleAddress()) {
            if (hasActiveOrder(PushHelper.getInstance().getOrderId())) {
                finishPendingOrder();
                return;
            }

            if (!PushHelper.getInstance().isOrderStatusPush()) {
                return;
            }

            if (OrderManager.getInstance().hasOrders() && !OrderManager.getInstance().isDriverAssigned()) {
                SelectCrewActivity.launch(this, null);
            } else {
                MainActivity.start2(this);
            }
        } else if (OrderManager.getInstance().hasAddresses()) {
            CurrentOrdersActivity.launch(this, getDefaultTab());
        } else {
            restoreClientFromPush();
            MainActivity.start2(this);
        }
    }

    private void handleOrderSelection() {
        String orderId = PushHelper.getInstance().getOrderId();
        // The id stays 0 when it fails to parse; the error is reported and nothing opens, because
        // only ids above 0 are handled.
        long id = 0;
        if (!TextUtils.isEmpty(orderId)) {
            try {
                id = Long.parseLong(orderId);
            } catch (NumberFormatException e) {
                ErrorReporter.getInstance().report(e);
            }

            if (id > 0) {
                // Switching to a different order resets the draft, payment options and special
                // mode, flags crew types for update before refreshing them, and blocks the order.
                // Example: push id "123" with current id 77 switches; with current id 123 it goes
                // straight to the screen choice.
                if (OrderManager.getInstance().getOrderIdValue() != id) {
                    OrderManager.getInstance().selectOrder(id);
                    OrderManager.getInstance().resetDraft();
                    PaymentManager.getInstance().resetOptions();
                    CrewTypeManager.getInstance().setNeedsUpdate(true);
                    AppPreferences.getInstance().setSpecialModeActive(false);
                    CrewTypeManager.getInstance().update();
                    OrderManager.getInstance().setBlocked(true);
                }
                // Auto-select takes precedence over crew select; any other push with a valid id
                // opens main.
                if (PushHelper.getInstance().isAutoSelectPush()) {
                    SelectCrewActivity.startAutoSelect(this);
                } else if (PushHelper.getInstance().isCrewSelectPush()) {
                    SelectCrewActivity.launch(this, null);
                } else {
                    MainActivity.start2(this);
                }
            }
        }
    }

    private void selectMatchingBundle(String zoneId) {
        // The argument is compared with each VTM's key; the first VTM with that key decides, and
        // the loop stops there.
        if (zoneId != null && !zoneId.isEmpty()) {
            CityZone currentSearcher = VtmGroupProvider.getInstance().getCurrentZone();
            for (VtmInfo vtm : VtmGroupProvider.getInstance().getVtms()) {
                if (vtm != null && vtm.getTmKey().equals(zoneId)) {
                    List<CityZone> zones = vtm.getGeoObjects();
                    // The zone changes only when that VTM has zones and the current one is not
                    // among them. Its first zone then becomes the current, search and saved zone,
                    // and the change flag is set; a null first zone leaves everything as it is.
                    if (zones != null && !zones.isEmpty() && !zones.contains(currentSearcher)) {
                        CityZone defaultZone = (zones.get(0) != null) ? zones.get(0) : null;

                        if (defaultZone != null) {
                            VtmGroupProvider.getInstance().setCurrentZone(defaultZone);
                            VtmGroupProvider.getInstance().setSearchZone(defaultZone);
                            VtmGroupProvider.getInstance().setZoneChanged(true);
                            VtmGroupProvider.getInstance().saveZone(defaultZone);
                        }
                    }
                    break;
                }
            }
        }
    }

    private void loadSpecialTransportBundles() {
        String orderId = PushHelper.getInstance().getBundleId();

        // A missing or empty bundle id opens nothing; a non-numeric one is reported in the catch
        // below and also opens nothing.
        if (orderId != null && !orderId.isEmpty()) {
            try {
                long id = Long.parseLong(orderId);

                AppPreferences appPreferences = AppPreferences.getInstance();

                // Stored bundles load first, then the orders of bundle id, and the order list goes
                // to onBundlesLoaded together with the id; errors are only reported.
                // loadBundleOrders(id) itself is invoked while the chain is being built.
                compositeDisposable.a(appPreferences.loadBundles()
                        .p()
                        .D(Schedulers.io())
                        .g(appPreferences.loadBundleOrders(id))
                        .D(Schedulers.io())
                        .u(AndroidSchedulers.mainThread())
                        .B(bundles -> onBundlesLoaded(id, bundles), throwable -> logError(throwable)));
            } catch (NumberFormatException e) {
                ErrorReporter.getInstance().report(e);
            }
        }
    }

    private void onBundlesLoaded(long id, List<SpecialTransportOrder> specialTransportOrders) throws Exception {
        handleBundles(specialTransportOrders, id);
    }

    private static void logError(Throwable throwable) throws Exception {
        ErrorReporter.getInstance().report(throwable);
    }

    /**
     * Exactly one stored bundle: if its id matches, it and the first loaded order (none without orders) are selected and
     * the status screen opens; if not, nothing opens. Several bundles open the list of current
     * orders. None or null open main.
     */
    private void handleBundles(List<SpecialTransportOrder> specialTransportOrders, long id) {
        Map<OrderBundle, List<SpecialTransportOrder>> bundles = AppPreferences.getInstance().getOrdersByBundle();

        if (bundles != null && bundles.size() == 1) {
            AppPreferences appPreferences = AppPreferences.getInstance();
            Set<OrderBundle> bundleSet = appPreferences.getOrdersByBundle().keySet();

            if (!bundleSet.isEmpty()) {
                for (OrderBundle current : bundleSet) {
                    // Bundle ids are compared as longs with the id parsed from the push; null keys
                    // are skipped.
                    if (current != null && current.getId() == id) {
                        appPreferences.setCurrentBundleId(id);
                        appPreferences.setOrderBundle(current);
                        appPreferences.setSelectedOrder(specialTransportOrders.isEmpty() ? null : specialTransportOrders.get(0));
                        BundlesStatusActivity.start(this);
                        break;
                    }
                }
            }
        } else if (bundles != null && bundles.size() > 1) {
            CurrentOrdersActivity.launch(this, getDefaultTab());
        } else {
            MainActivity.start2(this);
        }
    }

    private int getActionFlag() {
        Map<String, String> content = PushHelper.getInstance().getData();
        // Example: is_action "TRUE" or "true" gives 1, while a missing field, any other value or
        // empty data gives -1.
        if (content != null && !content.isEmpty() && "true".equalsIgnoreCase(content.get("is_action"))) {
            return 1;
        } else {
            return -1;
        }
    }

    private int getBalanceDetailType() {
        PushHelper pushHelper = PushHelper.getInstance();
        if (pushHelper.isBalancePush()) {
            return 1;
        } else if (pushHelper.isBonusPush()) {
            return 2;
        } else {
            return 0;
        }
    }

    private boolean hasClientFlagB() {
        ClientInfo client = findCurrentClientInfo();
        if (client != null) {
            return client.isBalanceEnabled();
        } else {
            return false;
        }
    }

    private boolean isCurrentClientFlagged() {
        ClientInfo client = findCurrentClientInfo();
        if (client != null) {
            return client.isBonusEnabled();
        } else {
            return false;
        }
    }

    /**
     * Looks up the client named by the push's client_id. The id must be present, convert through
     * NumberUtils.toInt to a value above zero and equal the id of a loaded ClientInfo; the first
     * match is returned, and anything else gives null, which makes both flag checks false.
     */
    private ClientInfo findCurrentClientInfo() {
        Map<String, String> content = PushHelper.getInstance().getData();
        if (content != null && !content.isEmpty()) {
            List<ClientInfo> clientinfos = ClientInfoProvider.getInstance().getClientInfos();

            if (clientinfos != null && !clientinfos.isEmpty()) {
                String s = content.get("client_id");
                if (s != null && !s.isEmpty()) {
                    int l = NumberUtils.toInt(s);

                    if (l > 0) {
                        for (ClientInfo current : clientinfos) {
                            if (current != null) {
                                if (current.getId() == l) {
                                    return current;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
