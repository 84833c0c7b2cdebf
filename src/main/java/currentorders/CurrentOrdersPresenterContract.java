package currentorders;

import analytics.Analytics;

import app.order.OrderManager;

import ij.TabType;

import mvp.MvpView;

import preferences.AppPreferences;

/**
 * The current orders screen's presenter: it loads the client's orders or bundles, lists them and
 * sends the screen on to the one a chosen row needs.
 */
public interface CurrentOrdersPresenterContract extends MvpView<CurrentOrdersPresenterContract.NavigationListener> {

    /**
     * The special-transport bundles and the one chosen.
     */
    AppPreferences getBundlesState();

    /**
     * The order chosen and its state.
     */
    OrderManager getOrderState();

    OrderManager getOrdersRepository();

    /**
     * Where the screen's visits are counted.
     */
    Analytics getRouter();

    TabType getCurrentState();

    void setDisplayType(TabType displayType);

    void setView(CurrentOrdersViewContract view);

    /**
     * Loads the list, again every few seconds until it has come.
     */
    void loadOrders();

    void stopUpdates();

    void destroy();

    /**
     * The screens the presenter sends the user on to, and its loading.
     */
    interface NavigationListener {
        void openMain();

        void openFinishOrder();

        void openSelectCrew();

        void openBundlesStatus();

        void onStartLoading();

        void onStopLoading();

        void onFinish();
    }
}
