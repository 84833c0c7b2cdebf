/*
 * Drives the bundles history screen and remembers which screen it shows, list or one bundle.
 * start() loads work types and then bundles off the main thread and hands the result to
 * showBundles, which picks the list, the empty state or a reopened bundle. Opening a bundle writes
 * it, its history bundle and a selected order into g, and its callbacks let the view select orders
 * or go back. The loading flag, set by start and cleared by either outcome, is what isBackEnabled
 * reports.
 */
package renvilor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import analytics.Analytics;

import app.order.OrderManager;

import hi.BundleItem;

import history.HistoryBundle;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

import logging.ErrorReporter;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportConfig;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

import time.TimeProvider;

/**
 * The bundles history: loads the user's bundles, lists them newest first, and opens one bundle's
 * orders and attributes; back from a bundle returns to the list, back from the list goes to the
 * back handler.
 */
public class RenviLorPresenter implements RenviLorView {
    AppPreferences g;
    Analytics h;
    ErrorReporter i;
    OrderManager j;
    TimeProvider k;

    private RenviLorDetailViewContract view;
    private RenviLorScreen screen = RenviLorScreen.BUNDLES_LIST;
    private Callback backHandler;
    private boolean loading;
    private Disposable updates;

    /**
     * The fields are filled by the app component, so they are set only after this call returns.
     */
    public RenviLorPresenter() {
        TaxophoneApplication.getInstance().getAppComponent().injectRenviLorPresenter(this);
    }

    @Override
    public void attachView(RenviLorDetailViewContract view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Disposing the subscription stops a load still running from delivering to this presenter
        // after the view is gone.
        if (updates != null) {
            updates.dispose();
        }
        view = null;
    }

    /**
     * Loads the work types and the bundles again; a bundle that was open stays open with its
     * refreshed orders.
     */
    @Override
    public void start() {
        // Back is disabled from here until the load succeeds or fails.
        showLoading();
        updates = g.fetchWorkTypes()
                .map(g::filterWorkTypes)
                .flatMap(types -> g.loadBundles())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showBundles, error -> {
                    // A failed load still clears the flag, so back works again; the screen keeps
                    // whatever it showed.
                    hideLoading();
                    i.report(error);
                });
    }

    private void showBundles(Map<OrderBundle, List<SpecialTransportOrder>> bundles) {
        // The flag is cleared before the view check, so back is enabled again even if the view
        // left meanwhile.
        hideLoading();
        if (view == null) {
            return;
        }
        List<BundleItem> items = new ArrayList<>();
        for (Map.Entry<OrderBundle, List<SpecialTransportOrder>> entry : bundles.entrySet()) {
            items.add(new BundleItem(entry.getKey(), entry.getValue()));
        }
        // Newest first by bundle id: ids 3, 7 and 5 are listed as 7, 5, 3.
        Collections.sort(items, Comparator.comparingLong((BundleItem item) -> item.getBundle().getId()).reversed());
        if (items.isEmpty()) {
            showEmptyState();
        } else if (screen == RenviLorScreen.BUNDLE_DETAIL && g.getOrderBundle() != null && bundles.containsKey(g.getOrderBundle())) {
            openBundle(items, new BundleItem(g.getOrderBundle(), bundles.get(g.getOrderBundle())));
        } else {
            showList(items);
        }
    }

    private void showList(List<BundleItem> items) {
        setScreen(RenviLorScreen.BUNDLES_LIST);
        view.hideBundleDetail();
        // Clicks resolve positions against this items list, the one the view was given.
        view.showOrderList(items, position -> {
            openBundle(items, items.get(position));
            return Unit.INSTANCE;
        }, () -> {
            if (backHandler != null) {
                backHandler.call();
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * The bundle becomes the one the special-transport screens show; its first order is selected.
     */
    private void openBundle(List<BundleItem> items, BundleItem item) {
        // Set first, so a refresh during the detail view reopens this bundle.
        setScreen(RenviLorScreen.BUNDLE_DETAIL);
        g.setOrderBundle(item.getBundle());
        g.setHistoryBundle(new HistoryBundle(item.getBundle().getRequirements()));
        List<SpecialTransportOrder> orders = item.getOrders();
        // A bundle without orders leaves no order selected.
        g.setSelectedOrder(orders.isEmpty() ? null : orders.get(0));
        h.logEvent("on_bundles_history_open_bundle");
        view.showBundleOrders(item, orders, () -> {
            // Back from the detail shows the list built at this load again, without reloading.
            showList(items);
            return Unit.INSTANCE;
        }, workTypeOf(orders), g.getWorkTypes(), g.getOrdersByBundle(), orderId -> {
            // The loop does not stop at a match, so with repeated ids the last matching order is
            // selected.
            for (SpecialTransportOrder order : orders) {
                if (order.getId() == orderId) {
                    g.setSelectedOrder(order);
                }
            }
            return Unit.INSTANCE;
        });
    }

    private SpecialTransportConfig workTypeOf(List<SpecialTransportOrder> orders) {
        // Only the first order decides the work type; with no orders, or no config with its id,
        // the result is null.
        Long id = orders.isEmpty() ? null : orders.get(0).getWorkTypeId();
        for (SpecialTransportConfig config : g.getWorkTypes()) {
            if (id != null && config.getId() == id) {
                return config;
            }
        }
        return null;
    }

    @Override
    public void setScreen(RenviLorScreen screen) {
        this.screen = screen;
    }

    @Override
    public RenviLorScreen getScreen() {
        return screen;
    }

    @Override
    public void setBackHandler(Callback callback) {
        backHandler = callback;
    }

    /**
     * Back is the screen's own while no load runs.
     */
    @Override
    public boolean isBackEnabled() {
        // True only while no start() load is pending.
        return !loading;
    }

    @Override
    public AppPreferences getBundlesFilter() {
        return g;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void showLoading() {
        loading = true;
    }

    @Override
    public void showEmptyState() {
        // Resetting to the list keeps a later refresh from trying to reopen a bundle.
        setScreen(RenviLorScreen.BUNDLES_LIST);
        if (view != null) {
            view.showEmptyBundle();
        }
    }

    @Override
    public Analytics getBundlesStore() {
        return h;
    }
}
