/*
 * Hosts the top-up screen. The component built with FundsFillingModule injects fundsFillingView,
 * the controller, and paymentFormView, the form it drives, and the form is placed into the
 * container of the shared layout. onCreate wires the two together before start runs. Results from
 * the add-card screen and from the Google Pay sheet return through onActivityResult and are passed
 * on to the controller. The callback given to start sits in a static field shared by every
 * instance and is consumed in finish, so it runs at most once, after the screen closes.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.wallet.PaymentData;

import app.di2.FundsFillingActivityComponent;
import app.di3.FundsFillingModule;
import app.payment3.BaseFundsActivity;
import app.payment3.FundsFillingView2;
import app.payment3.PaymentFormView;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;

/**
 * Topping up the account (TopUpPresenter, whose view is the payment form). Leaving it runs the
 * callback its opener handed over, once, so the opener reloads the balance.
 */
public class FundsFillingActivity extends BaseFundsActivity implements FundsFillingView2.FundsFillingCallback, BackCallback {
    /**
     * This is static so it outlives the call that set it; a second start before finish replaces
     * the first callback.
     */
    private static BaseOrderActivity.Callback finishCallback;

    public FundsFillingView2 fundsFillingView;
    public PaymentFormView paymentFormView;

    public static void start(Context context, BaseOrderActivity.Callback callback) {
        finishCallback = callback;
        context.startActivity(new Intent(context, FundsFillingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        // Injection has to come before the form is added, because paymentFormView is null until
        // inject fills it.
        FundsFillingActivityComponent.builder().setModule(new FundsFillingModule(this)).build().inject(this);
        setViewInContainerById(R.id.container, (View) paymentFormView);

        // The form is attached and the callback is set before start, so anything start triggers
        // already has a view and a receiver.
        fundsFillingView.attachView(paymentFormView);
        fundsFillingView.setCallback(this);
        paymentFormView.bindTopBar(findViewById(R.id.top_bar_view), this);
        fundsFillingView.showCardList();
        fundsFillingView.start();
        fundsFillingView.hideDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a card is added successfully, the controller's dialog is dismissed; a cancelled
        // add-card screen leaves the dialog as it is.
        if (requestCode == AddCardActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            fundsFillingView.dismissDialog();
        } else if (requestCode == GPAY_REQUEST_CODE) {
            // A cancelled sheet, missing PaymentData or no extractable token all end in the
            // failure toast.
            PaymentData paymentData = resultCode == RESULT_OK ? PaymentData.getFromIntent(data) : null;
            String token = paymentData != null ? getGpayToken(paymentData) : null;
            if (token != null) {
                // The card info from the same PaymentData is shown first, and the token is then
                // passed to the controller through showMessage.
                fundsFillingView.showGpayCard(getGpayCardInfo(paymentData));
                fundsFillingView.showMessage(token);
            } else {
                onResult(R.string.funds_filling_failure);
            }
        }
    }

    @Override
    public void call() {
        // The top bar's back arrow behaves like the system back key.
        onBackPressed();
    }

    /** Adding a card: the card form is typed on its own screen. */
    @Override
    public void onDismiss() {
        AddCardActivity.start(this);
    }

    @Override
    public void onFinish() {
        finish();
    }

    /** The wallet is asked for the top-up; its token comes back to onActivityResult. */
    @Override
    public void onGooglePaySelected() {
        requestGooglePay();
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onResult(int result) {
        // result is a string resource id, as in the Google Pay failure branch above.
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // The controller is detached from the form before the activity itself is torn down.
        fundsFillingView.detachView();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The field is read and cleared before the callback runs, so a second finish, including
        // one made from inside the callback, finds null and cannot run it again.
        BaseOrderActivity.Callback callback = finishCallback;
        finishCallback = null;
        super.finish();
        if (callback != null) {
            callback.execute();
        }
    }
}
