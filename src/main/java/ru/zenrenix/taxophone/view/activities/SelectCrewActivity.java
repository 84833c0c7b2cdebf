package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.address2.AddressRepository;
import app.dialogs.CancelPenaltyDialog;
import app.dialogs.ConfirmCancelOrderDialog;
import app.dialogs.SelectCrewDialog;
import app.order.OrderManager;
import app.order2.Order;
import app.order2.PreliminaryOrder;
import app.payment.PaymentManager;
import app.util.DisplayUtils;
import app.crew.CrewTypeManager;
import app.zones.CityZone;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import config.AppConfig;

import crew.Crew;

import il.CrewSort;
import il.OrderViewState;
import il.SavedAddressType;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;

import logging.ErrorReporter;

import map.overlays.CreateOrderMapProvider;

import mapmodel.MapScreenType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteHelper;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.view.Displayable;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.select_crew.CancelReasonsView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipePagerView;

import requirements.RequirementsManager;

import schedulers.MainScheduler;

/**
 * Following an order: its buttons follow the order's state as the server moves it on, the chat
 * with the driver, the driver's call and the cancel with a reason (a penalty due is shown first).
 */
public class SelectCrewActivity extends BaseActivity implements OrderControlView.Listener,
        CancelReasonsView.ReasonsListener {
    static final String TAG_CANCEL = "select_crew_cancel";
    private static final String EXTRA_ORDER_ID = "ORDER_ID";
    private static final String EXTRA_AUTO_SELECT = "AUTO_SELECT";

    private final OrderRemoteHelper orderRemote = new OrderRemoteHelper();
    private final CompositeDisposable requests = new CompositeDisposable();
    private Disposable orderWatch;
    private Disposable stateWatch;
    private ViewGroup content;
    private OrderControlView controlView;
    private ChatView chatView;
    private CancelReasonsView reasonsView;

    /**
     * Opens the order with this id; null opens the current order.
     */
    public static void launch(Context context, String orderId) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        context.startActivity(intent);
    }

    /**
     * Opens the current order with the crew chosen automatically.
     */
    public static void startAutoSelect(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        intent.putExtra(EXTRA_AUTO_SELECT, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_crew);
        String orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        if (orderId != null) {
            OrderManager.getInstance().selectOrder(Long.parseLong(orderId));
        }
        // A crew chosen automatically (an auto-select push) is accepted for the order: its payment may be changed.
        OrderManager.getInstance().setAutoAccept(getIntent().getBooleanExtra(EXTRA_AUTO_SELECT, false));
        content = findViewById(R.id.select_crew_content);
        chatView = findViewById(R.id.select_crew_chat);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        controlView = new OrderControlView(this);
        controlView.setListener(this);
        content.addView(controlView);
        addOrderContent();
        addMap();
        showOrder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        orderWatch = OrderManager.getInstance().observeOrders()
                .observeOn(MainScheduler.mainThread())
                .subscribe(orders -> showOrder(), ErrorReporter.getInstance()::report);
        // The order's own state poll: OrderManager keeps its state, which the details' rows read (the tariff's edit).
        stateWatch = OrderManager.getInstance().observeCurrentOrder()
                .observeOn(MainScheduler.mainThread())
                .subscribe(order -> showOrder(), ErrorReporter.getInstance()::report);
        chatView.onResume();
        if (mapView != null) {
            mapView.onMapResumed();
        }
    }

    @Override
    protected void onPause() {
        orderWatch.dispose();
        stateWatch.dispose();
        if (mapView != null) {
            mapView.onMapPaused();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        requests.clear();
        chatView.cancelAllRequests();
        super.onDestroy();
    }

    /**
     * The chat opens once a car is assigned. An order no longer current, or in a state past those
     * in progress or held for confirmation, closes the screen; a finished one opens its finish
     * screen.
     */
    private void showOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null && offerCrews()) {
            return;
        }
        if (order == null || !Order.statesInProgress().contains(order.getState()) && !Order.statesWaitingConfirm().contains(order.getState())) {
            // Once: the order watch reports again while the closing screen waits for Android.
            if (!isFinishing() && OrderManager.getInstance().isFeedbackPending()) {
                FinishOrderActivity.startFinishOrder(this);
            }
            finish();
            return;
        }
        chatView.setCreatedOrder(order);
        if (mapView != null) {
            mapView.refresh();
        }
        showOrderContent();
        if (OrderManager.getInstance().isChatAvailable() && chatView.getVisibility() != View.VISIBLE) {
            onChatTapped();
        }
        if (order.isUnassigned()) {
            controlView.showOrderButtonsAnimated(false);
        } else {
            controlView.updateButtonsForState(false);
        }
    }

    /**
     * Runs the request off the main thread; its answer or error comes back on the main thread.
     */
    private void request(Completable request, Runnable done, OrderControlView.ErrorCallback onError) {
        requests.add(request.subscribeOn(Schedulers.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe(done::run, onError::onError));
    }

    private void showReasons() {
        // Added to a screen already laid out, the view loads its reasons as it attaches.
        reasonsView = new CancelReasonsView(this) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (!isLaidOutCompat()) {
                    onContentReady();
                }
            }
        };
        reasonsView.setListener(this);
        reasonsView.setViewCloseListener(success -> finish());
        reasonsView.setDisplayState(Displayable.DisplayState.VISIBLE);
        content.addView(reasonsView, 0);
    }

    @Override
    public void onCancelTapped() {
        long orderId = OrderManager.getInstance().getCurrentOrder().getOrderId();
        requests.add(AddressRepository.getInstance().requestPrice(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe(this::confirmCancel, error -> {
                    ErrorReporter.getInstance().report(error);
                    controlView.enableCancelButton();
                }));
    }

    private void confirmCancel(double penalty) {
        if (penalty > 0) {
            CancelPenaltyDialog dialog = new CancelPenaltyDialog();
            dialog.setPenaltyAmount(penalty);
            dialog.setListener(new CancelPenaltyDialog.CancelPenaltyListener() {
                @Override
                public void onConfirmed() {
                    showReasons();
                }

                @Override
                public void onDeclined() {
                    controlView.enableCancelButton();
                }
            });
            dialog.showDialog(getSupportFragmentManager(), TAG_CANCEL);
        } else {
            ConfirmCancelOrderDialog dialog = new ConfirmCancelOrderDialog();
            dialog.setListener(this::showReasons);
            dialog.showDialog(getSupportFragmentManager(), TAG_CANCEL);
        }
    }

    @Override
    public void loadReasons(OrderControlView.Callback onSuccess, OrderControlView.ErrorCallback onError) {
        request(AddressRepository.getInstance().loadAddresses(), onSuccess::onDone, onError);
    }

    @Override
    public void setDraggable(boolean before, boolean after) {
    }

    @Override
    public void requestCancel(OrderControlView.Callback onComplete, OrderControlView.ErrorCallback onError) {
        request(OrderManager.getInstance().cancelOrder(), onComplete::onDone, onError);
    }

    @Override
    public void onChatTapped() {
        chatView.setVisibility(View.VISIBLE);
        chatView.setDisplayState(Displayable.DisplayState.VISIBLE);
        chatView.onContentReady();
    }

    @Override
    public void onDriverCallTapped() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        request(Completable.fromAction(() -> orderRemote.connectWithDriver(order)),
                controlView::disableDriverCall, ErrorReporter.getInstance()::report);
    }

    @Override
    public void onCrewAtPlaceTapped() {
        long orderId = OrderManager.getInstance().getCurrentOrder().getOrderId();
        request(Completable.fromAction(() -> orderRemote.notifyDriver(orderId)),
                () -> controlView.hideClientComing(true), ErrorReporter.getInstance()::report);
    }

    /**
     * Speeds up the search: the next sum of the speed-up offer goes to the server with the order,
     * and is remembered for the order once taken.
     */
    @Override
    public void onAccelerateTapped() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Requirement speedUp = RequirementsManager.getInstance()
                .getAccelerationRequirement(CrewTypeManager.getInstance().getCrewTypeById(order.getCrewGroupId()));
        List<Double> sums = speedUp != null ? speedUp.getValue().getTypeNumListValues() : null;
        if (sums == null || sums.isEmpty()) {
            return;
        }
        String orderId = String.valueOf(order.getOrderId());
        String offerId = String.valueOf(speedUp.getRequirementId());
        String chosen = orderRemote.getAccelerationValue(orderId, offerId);
        double sum = sums.get(chosen == null ? 0 : Math.min(sums.indexOf(Double.valueOf(chosen)) + 1, sums.size() - 1));
        JsonObject value = new JsonObject();
        value.addProperty("id", speedUp.getRequirementId());
        value.addProperty("num_value", sum);
        JsonObject params = new JsonObject();
        params.addProperty("order_id", order.getOrderId());
        params.add("requirements", new JsonArray());
        params.getAsJsonArray("requirements").add(value);
        request(Completable.fromAction(() -> {
                    if (orderRemote.updateOrder(params).code != 0) {
                        throw new IOException("the search was not sped up");
                    }
                }).andThen(OrderManager.getInstance().loadOrders()),
                () -> orderRemote.saveAccelerationValue(String.valueOf(sum), orderId, offerId),
                ErrorReporter.getInstance()::report);
    }

    @Override
    public void onClientInsideTapped() {
    }

    @Override
    public void onPlaceholderRetry() {
        showOrder();
    }

    @Override
    public void onClientComingShown() {
    }

    static final String TAG_CREW = "select_crew_offer";
    private SelectCrewSwipePagerView offers;

    /**
     * With no order placed yet but its addresses set, the free cars near it are offered in place of
     * the order's card and buttons; false when there is nothing to offer for.
     */
    private boolean offerCrews() {
        if (offers == null) {
            if (OrderManager.getInstance().getAddresses() == null) {
                return false;
            }
            offers = new SelectCrewSwipePagerView(this, null);
            offers.setItems(AppConfig.getInstance().getNearestCrews());
            offers.setOnViewPagerClickListener(pager -> confirmCrew(offers.getSelectedItem()));
            content.addView(offers, 0);
            controlView.setVisibility(View.GONE);
        }
        // Removed once the offered car is confirmed: the screen then follows the order, or closes without one.
        return offers.getParent() != null;
    }

    /** The tapped offer is confirmed, then the order is made for that car and followed here. */
    private void confirmCrew(Crew crew) {
        SelectCrewDialog dialog = new SelectCrewDialog();
        dialog.setCrew(crew);
        dialog.setListener(new SelectCrewDialog.SelectCrewListener() {
            @Override
            public void onCrewConfirmed() {
                requests.add(OrderManager.getInstance().createOrder()
                        .flatMapCompletable(created -> OrderManager.getInstance().loadOrders())
                        .subscribeOn(Schedulers.io())
                        .observeOn(MainScheduler.mainThread())
                        .doFinally(() -> OrderManager.getInstance().setLocked(false))
                        .subscribe(() -> {
                            dialog.dismiss();
                            content.removeView(offers);
                            controlView.setVisibility(View.VISIBLE);
                            showOrder();
                        }, ErrorReporter.getInstance()::report));
            }

            @Override
            public void onErrorShown(int titleId) {
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public void onShown() {
            }
        });
        dialog.showDialog(getSupportFragmentManager(), TAG_CREW);
    }

    private TabLayout tabLayout;

    /** The page dots under the tariff pages of the order's edit. */
    public TabLayout getTabLayout() {
        if (tabLayout == null) {
            tabLayout = new TabLayout(this);
        }
        return tabLayout;
    }

    private OrderContentView orderContent;
    private Button editDone;
    private Runnable editBack;

    /** The running order's details, each opening its editor; the done button closes an editor. */
    private void addOrderContent() {
        orderContent = new OrderContentView(this);
        orderContent.inflateLayout();
        // The address search keeps its map button above the keyboard: the screen's height less the window's part shown.
        orderContent.setScreenHeight(DisplayUtils.getScreenHeight());
        orderContent.setOrderState(OrderViewState.UPDATING_CREATED_ORDER_STATE);
        orderContent.setListener(new ContentListener());
        content.addView(orderContent, content.indexOfChild(controlView) + 1);
        editDone = findViewById(R.id.select_crew_edit_done);
        editDone.setOnClickListener(view -> orderContent.onSubmit());
    }

    /**
     * Out of an editor, the details show the order as the server has it now; one no longer in progress, held for
     * confirmation, is followed as the server's search.
     */
    private void showOrderContent() {
        if (!orderContent.isEditing()) {
            OrderManager.getInstance().updatePreliminaryFromBase();
        }
        orderContent.setOrderState(OrderManager.getInstance().isOrderActive() ? OrderViewState.UPDATING_CREATED_ORDER_STATE : OrderViewState.ORDER_AUTO_SEARCH);
        orderContent.onContentReady();
        // The details show here in full, with the order's state line and crew card: their panel's header, which
        // repeats both (the info message, the combo card), is hidden.
        orderContent.showInfoOnlyState();
    }

    @Override
    public void onBackPressed() {
        if (editBack != null && orderContent.isEditing()) {
            editBack.run();
        } else {
            super.onBackPressed();
        }
    }

    /** The edit closed by the done button goes to the order server, then the order is reloaded. */
    private void sendOrderChanges() {
        orderContent.setOrderUpdatedNow(true);
        requests.add(OrderManager.getInstance().sendFeedback()
                .flatMapCompletable(result -> result.code == 0 ? OrderManager.getInstance().loadOrders()
                        : Completable.error(new IOException(result.message)))
                .subscribeOn(Schedulers.io())
                .observeOn(MainScheduler.mainThread())
                .doFinally(() -> orderContent.setOrderUpdatedNow(false))
                .subscribe(this::showOrder, ErrorReporter.getInstance()::report));
    }

    /** The host side of the order's details and editors. */
    private class ContentListener implements OrderContentView.OrderContentListener {
        @Override
        public boolean isOrderEditOpened() {
            return false;
        }

        @Override
        public boolean isOrderLocked() {
            // The car the server chose is accepted (an auto-select push): the payment edit is taken.
            Order order = OrderManager.getInstance().getCurrentOrder();
            return order != null && OrderManager.getInstance().isAutoAcceptFlag();
        }

        @Override
        public void setBackAction(Runnable runnable) {
            editBack = runnable;
            // Back on the route from the address search: its done button shows again.
            editDone.setVisibility(View.VISIBLE);
        }

        @Override
        public void setPanelState(boolean enabled, Runnable backAction, boolean showHomeIcon, boolean isExpanded) {
            editBack = backAction;
            editDone.setVisibility(enabled ? View.VISIBLE : View.GONE);
            // An editor closed by its done button: its change is in the order now, and is sent.
            // A payment edit taken into the client's options: the order's payment, not yet final, goes first.
            if (isExpanded) {
                request(PaymentManager.getInstance().calcPaymentSplit(false, false), SelectCrewActivity.this::sendOrderChanges, ErrorReporter.getInstance()::report);
            } else if (!enabled && showHomeIcon) {
                sendOrderChanges();
            }
        }

        @Override
        public void setNextButtonEnabled(boolean enabled) {
            editDone.setEnabled(enabled);
        }

        @Override
        public void setPaymentButton(PaymentOptionsForEdit options, String buttonText) {
            editDone.setText(buttonText);
        }

        @Override
        public void onEditViewOpened() {
            editDone.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCrewGroupViewOpened() {
            editDone.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCrewGroupViewRestored() {
        }

        @Override
        public void onCrewSelected() {
        }

        @Override
        public void setEditAllowed(boolean allowed) {
        }

        @Override
        public void onSuggestedViewOpened() {
        }

        @Override
        public void setSearching(boolean isSearching) {
        }

        @Override
        public void refreshHeader() {
        }

        @Override
        public void setSelectedCrew(Crew crew) {
        }

        @Override
        public void onScrollStateChanged(boolean up, boolean down) {
        }

        @Override
        public void hidePanel() {
        }

        /** The payment editor just opened: the client's data, which the screen keeps, shows its sums. */
        @Override
        public void refreshPaymentPanel() {
            orderContent.onPaymentUpdateComplete();
        }

        @Override
        public void setSuggestedAddresses(SavedAddressType addressType, PreliminaryOrder order, Runnable runnable) {
            // The route's add button: the details' own address search, for a point after the last.
            orderContent.onArrivalSelected();
        }

        @Override
        public void onPanelHidden() {
        }

        @Override
        public void setOrderForEdit(PreliminaryOrder order) {
        }

        @Override
        public void setCrewSort(CrewSort tab) {
        }

        @Override
        public void onSuggestedViewClosed() {
        }

        @Override
        public void setMainContainerDraggingState(boolean state) {
        }

        @Override
        public void onAddressResolved(CityZone addressAdapterItem) {
        }

        @Override
        public void setCancelVisible(boolean visible) {
        }
    }

    private BaseMapView mapView;

    /**
     * The order on the map above the card: the free crews while one is sought, then the assigned
     * crew where the server says it is (the map views show crews on this screen). It stays while
     * the card, buttons and details scroll under it. No view when the settings offer no map.
     */
    private void addMap() {
        mapView = new CreateOrderMapProvider().createMap(this, null);
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapScreenType.RIPPLE_ANIMATION);
            ((ViewGroup) findViewById(R.id.select_crew_column)).addView(mapView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.select_crew_map_height)));
        }
    }
}
