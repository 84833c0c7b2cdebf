/*
 * Declares what a funds-filling screen view exposes: loading, dialog and message display, card
 * list and Google Pay card display, and a callback hookup. It also has accessors that return
 * Analytics and PaymentManager. OrderMode selects the order state the screen opens for.
 */
package app.payment3;

import analytics.Analytics;

import app.payment.PaymentManager;

import mvp.MvpView;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

public interface FundsFillingView2 extends MvpView<PaymentFormView> {
    enum OrderMode {
        UNCREATED_ORDER,
        CREATED_ORDER,
        ORDER_EDIT
    }

    interface FundsFillingCallback {
        void onDismiss();

        void onFinish();

        void onReady();

        void onResult(int result);

        void onGooglePaySelected();
    }

    void showLoading();

    void openScreen(OrderMode orderMode);

    Analytics getOrderState();

    void hideDialog();

    void showMessage(String str);

    void dismissDialog();

    void showGpayCard(PaymentOptions.GpayCardInfo cardInfo);

    void showCardList();

    void setCallback(FundsFillingCallback fundsFillingCallback);

    PaymentManager getPaymentOptions();

    void hideProgress();
}
