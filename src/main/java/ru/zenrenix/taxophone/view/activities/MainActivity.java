package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.EnumSet;

import app.address3.AddressBeforeCreating;
import app.dialogs.AttrErrorDialog;
import app.order.OrderManager;
import app.util.DisplayUtils;
import app.zones.CityZone;
import app.zones.VtmInfo;
import com.google.gson.Gson;
import config.AppConfig;
import il.SavedAddressType;
import logging.ErrorReporter;
import map.overlays.CreateOrderMapProvider;
import mapmodel.GeoPoint2;
import mapmodel.MapScreenType;
import mapmodel.MarkerData;
import menu.MenuFooterState;
import menustate.MenuDisplayingType;
import p8.b_2;
import schedulers.MainScheduler;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderCheckActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuView;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The main screen: the map, whose pin picks the departure, the order form over it, and the company
 * logo, which opens the side menu. The form's order button runs the pre-order checks; the order
 * they pass is sent and followed on the crew screen.
 */
public class MainActivity extends OrderCheckActivity {
    private BaseMapView mapView;
    private MainMenuView mainMenuView;
    private s8.b_2 costPolling;

    public static void start2(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostType(HostType.MAIN_ACTIVITY);
        initMenu(R.layout.activity_main);
        rootLayout = findViewById(R.id.main_root);
        // No view when the settings offer no map
        mapView = new CreateOrderMapProvider().createMap(this, new MapListener());
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapScreenType.MAIN_SCREEN_CREWS);
            ((ViewGroup) findViewById(R.id.main_map_container)).addView(mapView);
        }
        mainMenuView = new MainMenuView(this);
        mainMenuView.setListener(new MenuCallbacks());
        mainMenuView.setScreenHeight(DisplayUtils.getScreenHeight());
        ((ViewGroup) findViewById(R.id.main_menu_container)).addView(mainMenuView);
        mainMenuView.resetMenuLayout();
    }

    @Override
    protected void openBecomeDriver() {
        mainMenuView.onSelectionRequested(MenuFooterState.BECOME_DRIVER);
    }

    /** The entrance-required dialog's "Enter entrance": the form's entrance input opens. */
    @Override
    protected void onChecksPassed() {
        mainMenuView.onEntranceClicked();
    }

    @Override
    public void onBackPressed() {
        if (!mainMenuView.closeTopScreen()) {
            super.onBackPressed();
        }
    }

    /** An order needs its departure first; then the pre-order checks, each with its dialog. */
    private void submitOrder() {
        checkEmptyAddresses(filled -> {
            if (filled) {
                runOrderChecks(passed -> {
                    if (passed) {
                        sendOrder();
                    }
                });
            }
        });
    }

    private void sendOrder() {
        OrderManager.getInstance().generateOrderToken();
        compositeDisposable.a(OrderManager.getInstance().createOrder()
                .flatMap(created -> created.isSuccess() ? OrderManager.getInstance().loadOrders().toSingleDefault(created) : Single.just(created))
                .subscribeOn(Schedulers.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe(created -> {
                    if (created.isSuccess()) {
                        SelectCrewActivity.launch(this, null);
                    } else {
                        onOrderRefused(created);
                    }
                }, ErrorReporter.getInstance()::report));
    }

    /**
     * A refused order: the server's message, with what it allows: sending the order again
     * regardless, or choosing another company when the tariff was refused.
     */
    private void onOrderRefused(OrderForCreatingResponse created) {
        OrderManager.getInstance().setCreationResult(created);
        OrderCreationState refusal = OrderManager.getInstance().getCreationState();
        showAttributeValueErrorDialog(created.data != null ? created.data.message : null, refusal.isValid(), refusal.isCrewGroupError(), new AttrErrorDialog.AttrErrorListener() {
            @Override
            public void onMessage(int msgId) {
                showMessageInView(rootLayout, msgId, false);
            }

            @Override
            public void onPositive() {
            }

            @Override
            public void onNegative() {
                if (refusal.isCrewGroupError()) {
                    TaxiCompanyActivity.start(MainActivity.this);
                } else {
                    sendOrder();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        signInAnonymouslyIfNeeded();
        startNetworkMonitoring();
        if (mapView != null) {
            mapView.onMapResumed();
        }
        // The form drops updates before its first layout pass; it is refreshed after it
        mainMenuView.post(mainMenuView::onRefresh);
        // The form's tariffs show the route's cost, asked for again each minute while it shows
        if (OrderManager.getInstance().getDraft().needsRoute()) {
            costPolling = OrderManager.getInstance().pollCost(0).m0(info -> { }, ErrorReporter.getInstance()::report);
        }
    }

    /** The form's panels stop following the app-wide tariffs, requirements and settings with the screen. */
    @Override
    protected void onDestroy() {
        mainMenuView.releasePanels();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        stopNetworkMonitoring();
        if (costPolling != null) {
            costPolling.e();
        }
        if (mapView != null) {
            mapView.onMapPaused();
        }
        super.onPause();
    }

    /**
     * A new departure brings the free crews near it and, with an arrival too, the route between
     * the order's addresses; the map then shows them.
     */
    private class MapListener implements BaseMapView.MapListener {
        @Override
        public void onAddressChanged() {
            AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
            if (departure == null || !departure.hasCoordinates()) {
                return;
            }
            b_2 route = OrderManager.getInstance().getDraft().needsRoute()
                    ? OrderManager.getInstance().calculateCost().p() : b_2.h();
            compositeDisposable.a(AppConfig.getInstance()
                    .loadCrewsNear(new GeoPoint2(departure.getLatitude(), departure.getLongitude())).e(route)
                    .D(Schedulers.io()).u(AndroidSchedulers.mainThread())
                    .B(mapView::refresh, ErrorReporter.getInstance()::logError));
        }

        @Override
        public void onMapMoved() {
        }

        @Override
        public void onGeocodingFinished() {
            // The form shows the address found under the pin; an open entrance input stays (its Done or skip closes it), and
            // an open search keeps the rows it offers (the refresh would put the saved addresses in their place)
            if (!EnumSet.of(MenuDisplayingType.ADDING_ENTRANCE, MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED,
                    MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED).contains(mainMenuView.getDisplayingType())
                    && !mainMenuView.isAddressSelecting()) mainMenuView.onRefresh();
        }

        @Override
        public void onPreScreenCrewsShown() {
        }

        @Override
        public void onGeocodingResult() {
        }

        @Override
        public void onGeocodingStarted() {
        }

        @Override
        public void onMarkerSelected(MarkerData marker) {
            // A car tapped on the map opens the list of free cars to choose one from
            mainMenuView.showCrewSelection();
        }

        /**
         * A departure where another company works offers to change to it; the start, given the
         * departure, switches the company and city (InitialActivity.applyDepartureAddress).
         */
        @Override
        public void onCityZoneDetected(CityZone cityZone) {
            VtmInfo company = AppConfig.getInstance().getCurrentVtm();
            if (company != null && !company.getGeoObjects().contains(cityZone)) {
                showCityOfferDialog(() -> {
                    startActivity(new Intent(MainActivity.this, InitialActivity.class)
                            .putExtra("DEPARTURE_STRING", new Gson().toJson(OrderManager.getInstance().getDeparture())));
                    finish();
                });
            }
        }

        @Override
        public void onPinPositionChanged(GeoPoint2 point) {
        }

        @Override
        public void onMapInitialized() {
        }

        @Override
        public void onMapTouchReleased() {
        }
    }

    /** The order form's calls on its screen: the order button's, the addresses and tariff the map follows, the footer put back, My orders; the rest need nothing here. */
    private class MenuCallbacks implements MainMenuView.Callbacks {
        @Override
        public void submitOrder() {
            MainActivity.this.submitOrder();
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void onSelectionChanged(MenuDisplayingType menuDisplayingType) {
            // The vehicles' list shows the order being made as the server has it now
            if (menuDisplayingType == MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                mainMenuView.refreshSpecialTransport();
            }
        }

        @Override
        public void onCleared() {
        }

        @Override
        public void onEnterPressed() {
        }

        @Override
        public void onShowMainMenu() {
        }

        @Override
        public void onHideMainMenu() {
        }

        @Override
        public void onShowBottom() {
        }

        @Override
        public void onLayoutChanged(View topView, View middleView, View bottomView, View[] views, int fromIndex,
                                    int toIndex, AnimatorTask.AnimationCallback animationCallback) {
            animationCallback.onComplete();
        }

        /** Another tariff chosen: the map shows its free cars (AppConfig.getMainScreenCrews keeps the chosen tariff's). */
        @Override
        public void onCrewChanged(MenuView crewTypeView) {
            if (mapView != null) {
                mapView.refresh();
            }
        }

        /** The footer's "My orders": one order opens its crew screen, more the current orders. */
        @Override
        public void onReset() {
            OrderManager orders = OrderManager.getInstance();
            if (orders.getOrderCount() == 1) {
                orders.selectOrder(orders.getOrdersList().get(0).getOrderId());
                SelectCrewActivity.launch(MainActivity.this, null);
            } else {
                CurrentOrdersActivity.launch(MainActivity.this, getDefaultTab());
            }
        }

        @Override
        public void onMenuReset() {
        }

        @Override
        public void onLayoutTransition(View topView, View middleView, View bottomView, View[] views, int direction,
                                       AnimatorTask.AnimationCallback animationCallback) {
            animationCallback.onComplete();
        }

        @Override
        public void onRestore() {
        }

        @Override
        public void onSetDragging(boolean isDragging) {
        }

        @Override
        public void onUpdate() {
            // An address picked on the form (stored after this call): the crews and the route follow it
            mainMenuView.post(new MapListener()::onAddressChanged);
        }

        @Override
        public void setFlag(boolean hasPendingOrder) {
        }

        /** The arrival row's "+" opened the search (onAddressesScrolled): the place picked is added after the route's last, as the search's own "+" adds it. */
        @Override
        public void onCheck() {
            OrderManager.getInstance().setStopIndex(OrderManager.getInstance().getDraft().getLastIndex());
        }

        @Override
        public void onExpand() {
        }

        @Override
        public void onCollapse() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onTextChanged(SavedAddressType addressType, String text) {
        }

        @Override
        public void onHide() {
        }

        @Override
        public void onPrepare() {
        }

        @Override
        public void onSetIndex(int index) {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onStateUpdate(MapScreenType screenType) {
        }

        @Override
        public void onProgress(double progress) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onShowDialog() {
        }

        @Override
        public void onDismissDialog() {
        }

        @Override
        public void onPreview() {
        }

        @Override
        public void onSubmit() {
        }

        @Override
        public void onToggle() {
        }

        @Override
        public void onRefresh() {
        }

        /** The form asks for its footer: put back under the form when it is out. */
        @Override
        public void onAttach(MenuView menuView) {
            if (menuView.getParent() == null) {
                ((ViewGroup) mainMenuView.findViewById(R.id.bottom_view_container)).addView(menuView);
            }
        }

        @Override
        public void onDetach() {
        }

        @Override
        public void onClick() {
        }

        @Override
        public void onReload() {
        }

        @Override
        public void onInputShown() {
        }

        @Override
        public void onAddressInputShown() {
        }

        @Override
        public void onArrivalSelectionStarted() {
        }

        @Override
        public void onCrewTypeApplied() {
        }

        @Override
        public void onCrewTypeChanged() {
        }

        @Override
        public void onCrewTypesShown() {
        }

        @Override
        public void onPartnerRequested() {
        }

        @Override
        public void onDragStarted() {
        }

        @Override
        public void onMenuHeightChanged(int height) {
        }

        @Override
        public void onAmountEntered(double amount) {
            requestInvoice(amount);
        }

        @Override
        public void setPreScreenShown(boolean shown) {
        }
    }
}
