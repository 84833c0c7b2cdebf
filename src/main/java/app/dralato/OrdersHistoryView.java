package app.dralato;

import android.view.View;

import mvp.MvpView;
import mvp.BackCallback;

import analytics.Analytics;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import ui.orderhistory.options.OrdersHistoryOptionsDialog;

/**
 * Presenter-side contract for the orders history screen, typed to an OrdersListView.
 */
public interface OrdersHistoryView extends MvpView<OrdersListView> {

    Analytics getAnalytics();

    OrdersHistoryOptionsDialog.Listener getHistoryFilterSource();

    OrdersHistoryScreen getScreen();

    void setScreen(OrdersHistoryScreen screen);

    void reloadOrders();

    void scrollToTop();

    void dismissDialogs();

    /**
     * Установка топбара для текущего экрана.
     *
     * @param topBarView    - топбар.
     * @param backCallback  - дефолтный обратный вызов.
     */
    void setTopBar(TopBarView topBarView, BackCallback backCallback);

    /**
     * Установка слушателя событий истории заказов.
     */
    void setHistoryListener(OrdersHistoryViewListener listener);

    void showOrderChat();

    void hideKeyboard();

    void setEnabled(boolean enable);

    /**
     * Обратный вызов событий истории заказов.
     */
    interface OrdersHistoryViewListener {
        void onFeedbackError();

        void openOrderMenu(OrdersHistoryItem orderHistoryItem);

        void showCommentRequired();

        void hideProgress();

        void closeHistory();

        void showProgress();

        void onShowKeyboard(View lParent);

        void onHideKeyboard(View lParent);

        void closeToActiveOrder();

        void openMediaViewer(String strMedia, boolean fromResource, OrdersHistoryActivity.FinishCallback finishCb);

        /**
         * Static helpers that fill in default argument values for listener calls.
         */
        final class DefaultImpls {
            /**
             * Вызов с аргументами по умолчанию, выбранными по маске.
             */
            public static void openMediaViewer$default(OrdersHistoryViewListener listener, String strMedia, boolean fromResource,
                                                         OrdersHistoryActivity.FinishCallback finishCb, int mask, Object handler) {
                // A non-null handler is rejected, so only direct calls are forwarded.
                if (handler != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: openMediaViewer");
                }
                // Bit 2 resets fromResource to false and bit 4 resets finishCb to null. strMedia
                // is always passed as given. For example, mask 6 calls openMediaViewer(strMedia,
                // false, null).
                listener.openMediaViewer(strMedia, (mask & 2) != 0 ? false : fromResource, (mask & 4) != 0 ? null : finishCb);
            }
        }
    }
}
