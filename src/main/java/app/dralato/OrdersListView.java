/*
 * Declares the screen-side operations of the orders history. It reads user input such as the
 * comment, rating and favourite kind, binds the list, detail, feedback, chat, map, track and
 * comment screens to an OrdersHistoryItem, and shows snackbars, titles and errors. Callbacks are
 * Callback0 or Callback1 values returning kotlin.Unit. DefaultImpls holds static helpers that
 * replace masked arguments with defaults and then call the real method.
 */
package app.dralato;

import android.view.View;

import callbacks.Callback0;
import callbacks.Callback1;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import mvp.BackCallback;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

public interface OrdersListView {
    // region View Accessors

    View getRootView();

    /**
     * Getter and setter for the favourite kind, which is passed as a plain string.
     */
    String getFavoriteKind();
    void setFavoriteKind(String str);

    String getCommentValue();
    OrdersHistoryItem getEditedHistoryItem();

    void setFeedbackWasSent(boolean flag);

    int getRatingValue();

    // endregion

    void selectPeriodFilter(int i);

    /**
     * The callback receives an Integer; the wildcard accepts a callback typed on Integer or any
     * supertype of it.
     */
    void setupStateFilterTabs(Callback1<? super Integer, Unit> callback1);

    void setListView(Callback0<Unit> callback0);

    /**
     * Показать сообщение.
     */
    void showSnackbar(String message, String actionText, Callback0<Unit> callback0);

    /**
     * Shorthand overload with no action text or callback. showSnackbar$default does not use it: it
     * calls the three-argument form with nulls for the masked arguments.
     */
    void showSnackbar(String message);

    void hideLoading();

    void setupOrdersAdapter(Callback1<? super Integer, Unit> callback1);

    void clearOrders();

    void setButtonsEnabled(boolean enabled, boolean b2);

    void showEmptyOrders();

    void showOrders(ArrayList<OrdersHistoryItem> items);

    /**
     * Показать карту чата заказа.
     */
    void bindChatMap(OrdersHistoryItem selectedItem);

    // region Orders

    /**
     * Показать форму отзыва о заказе.
     *
     * @param selectedItem  - текущий заказ.
     */
    void bindFeedback(OrdersHistoryItem selectedItem, Callback0<Unit> cb_1, Callback0<Unit> cb_2, Callback0<Unit> cb_3, Callback1<? super String, Unit> cb_4);

    /**
     * Открыть чат заказа.
     */
    void bindChat(OrdersHistoryItem historyItem);

    // endregion

    void setTopBar(TopBarView topBarView, BackCallback backCallback, String title);

    /**
     * str2 may be null when the call goes through setTitle$default.
     */
    void setTitle(String str, String str2);

    /**
     * Single-argument overload, separate from setTitle$default, which always calls the
     * two-argument form.
     */
    void setTitle(String str);

    void setChatListener(ChatView.ChatListener chatListener);

    // region Feedback

    void bindOrderDetail(OrdersHistoryItem currentOrderItem,
                               Callback0<Unit> updateMenuCallback, Callback0<Unit> cb_1, boolean isCurrent,
                               boolean isComplete, Callback0<Unit> cb_2, Callback1<? super Integer, Unit> cb_3,
                               Callback0<Unit> cb_4, Callback0<Unit> cb_5, Callback0<Unit> cb_6, boolean isEditable);

    void showPhotoUploadError(List<String> list);
    void hideKeyboard();

    void setupPeriodFilter(boolean flag, Callback1<? super Integer, Unit> cb_1);

    View getCommentField();

    void onFeedbackShown();

    // endregion

    void bindTrack(OrdersHistoryItem selectedItem);

    // region Orders

    void bindComment(OrdersHistoryItem selectedItem);

    // endregion

    final class DefaultImpls {
        /**
         * Вызов с аргументами по умолчанию, выбранными по маске.
         */
        public static void setTitle$default(OrdersListView view, String str, String str2, int mask, Object handler) {
            // A non-null handler stands for a super call, which these helpers do not support, so
            // it throws before the view is touched.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTitle");
            }
            // Bit 2 replaces str2 with null, and str is always kept. Mask 2 or 3 gives
            // setTitle(str, null).
            view.setTitle(str, (mask & 2) != 0 ? null : str2);
        }

        /**
         * Вызов с аргументами по умолчанию, выбранными по маске.
         */
        public static void showSnackbar$default(OrdersListView view, String message, String actionText, Callback0 callback0, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showSnackbar");
            }
            // Bit 2 clears actionText, bit 4 clears callback0, and message is always kept. For
            // example, mask 6 calls showSnackbar(message, null, null), and mask 2 keeps the
            // callback but drops the action text.
            view.showSnackbar(message, (mask & 2) != 0 ? null : actionText, (mask & 4) != 0 ? null : callback0);
        }
    }
}
