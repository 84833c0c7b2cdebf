/*
 * Each load runs its fetch on the io scheduler, reports every failure and tries again ten seconds
 * later with no limit on tries, then delivers the result on the main thread. Results reach the
 * view as a list with a position callback. A tap goes through openOrder or openBundle, which
 * record the choice in the order manager or the preferences before the listener navigates.
 * attachView and setView must come before loadOrders, because the result handlers call both
 * without checks. destroy cancels the running load and drops both.
 */
package currentorders;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import analytics.Analytics;

import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.order2.Order;
import app.payment.PaymentManager;

import application.ApplicationProvider;

import clientinfo.ClientInfoProvider;

import ij.TabType;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

import logging.ErrorReporter;

import preferences.AppPreferences;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

import time.TimeProvider;

/**
 * Lists the client's current taxi orders, or special-transport bundles, from the order server,
 * trying again every few seconds while it can't be reached. A chosen order opens its finish screen
 * when it is over and its tracking otherwise; a chosen bundle opens its status. With nothing to
 * list the main screen opens.
 */
public class CurrentOrdersPresenter implements CurrentOrdersPresenterContract {
    /**
     * Delay after each failed load; if the server is down for 25 seconds, tries happen at about 0,
     * 10, 20 and 30 seconds.
     */
    private static final long RETRY_SECONDS = 10;

    public AppPreferences preferences = AppPreferences.getInstance();
    public OrderManager orderManager = OrderManager.getInstance();
    public ErrorReporter errorReporter = ErrorReporter.getInstance();
    public Analytics analytics = Analytics.getInstance();
    public CrewTypeManager crewTypeManager;
    public ClientInfoProvider clientInfoProvider;
    public TimeProvider timeProvider;
    public PaymentManager paymentManager;
    public RequirementsManager requirementsManager;
    public ApplicationProvider applicationProvider;

    private NavigationListener listener;
    private CurrentOrdersViewContract view;
    /**
     * Starts on orders; calling setDisplayType before loadOrders switches the fetch to bundles.
     */
    private TabType displayType = TabType.ORDERS;
    /**
     * The running load and its retries, kept so that a new load or destroy can cancel it.
     */
    private Disposable updates;

    @Override
    public void attachView(NavigationListener listener) {
        this.listener = listener;
    }

    @Override
    public AppPreferences getBundlesState() {
        return preferences;
    }

    @Override
    public OrderManager getOrderState() {
        return orderManager;
    }

    /**
     * Returns the same manager as getOrderState.
     */
    @Override
    public OrderManager getOrdersRepository() {
        return orderManager;
    }

    @Override
    public Analytics getRouter() {
        return analytics;
    }

    @Override
    public TabType getCurrentState() {
        return displayType;
    }

    @Override
    public void setDisplayType(TabType displayType) {
        this.displayType = displayType;
    }

    @Override
    public void setView(CurrentOrdersViewContract view) {
        this.view = view;
    }

    @Override
    public void loadOrders() {
        // Cancels any earlier load so that two retry loops never feed the list at once.
        stopUpdates();
        listener.onStartLoading();
        if (displayType == TabType.BUNDLES) {
            // The bundles are the keys of the map the preferences load; blocking is fine here
            // because retrying runs the callable on an io thread.
            updates = retrying(Single.fromCallable(() -> new ArrayList<>(preferences.loadBundles().blockingGet().keySet())))
                    .subscribe(this::showBundles, errorReporter::report);
        } else {
            updates = retrying(Single.fromCallable(() -> {
                // Waits for the refresh so the list read next is the new one; a failure throws
                // here and starts the retry delay.
                orderManager.loadOrders().blockingAwait();
                return orderManager.getOrdersList();
            })).subscribe(this::showOrders, errorReporter::report);
        }
    }

    private <T> Single<T> retrying(Single<T> load) {
        // retryWhen reports each error and resubscribes after the delay, so the load repeats until
        // it succeeds or is disposed; observeOn keeps view work on the main thread.
        return load.subscribeOn(Schedulers.io())
                .retryWhen(errors -> errors.doOnNext(errorReporter::report).delay(RETRY_SECONDS, TimeUnit.SECONDS))
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void showOrders(List<Order> orders) {
        listener.onStopLoading();
        // An empty list means no current orders, so the main screen opens and this one closes.
        if (orders.isEmpty()) {
            openMain();
            return;
        }
        // The callback gets the tapped row's position as an index into this same list and returns
        // Unit, as the callback type requires.
        view.showOrders(orders, position -> {
            openOrder(orders.get(position));
            return Unit.INSTANCE;
        });
    }

    private void openOrder(Order order) {
        // Selects the order first so the next screen finds it in the manager.
        orderManager.selectOrder(order.getOrderId());
        // Only the exact state "finished" opens the finish screen; any other state, null included,
        // opens tracking.
        if ("finished".equals(order.getState())) {
            listener.openFinishOrder();
        } else {
            listener.openSelectCrew();
        }
    }

    private void showBundles(List<OrderBundle> bundles) {
        listener.onStopLoading();
        if (bundles.isEmpty()) {
            openMain();
            return;
        }
        view.showBundles(bundles, position -> {
            openBundle(bundles.get(position));
            return Unit.INSTANCE;
        });
    }

    private void openBundle(OrderBundle bundle) {
        preferences.setOrderBundle(bundle);
        List<SpecialTransportOrder> orders = preferences.getOrdersByBundle().get(bundle);
        // The bundle's first order becomes the selected one; a bundle with no orders, or one
        // absent from the map, leaves none selected.
        preferences.setSelectedOrder(orders != null && !orders.isEmpty() ? orders.get(0) : null);
        listener.openBundlesStatus();
    }

    private void openMain() {
        // The main screen opens before this one finishes.
        listener.openMain();
        listener.onFinish();
    }

    @Override
    public void stopUpdates() {
        if (updates != null) {
            updates.dispose();
            // Nulled so that a second stopUpdates or destroy does nothing.
            updates = null;
        }
    }

    @Override
    public void destroy() {
        stopUpdates();
        // After this, a new loadOrders would hit the null listener, so destroy must be the last
        // call.
        listener = null;
        view = null;
    }
}
