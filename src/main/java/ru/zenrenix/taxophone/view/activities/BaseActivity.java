package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.dialogs.InvoiceRequestDialog;
import app.payment.PaymentManager;
import clientinfo.ClientInfoProvider;
import gpay.GpayRequestBuilder;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The base of the app's working screens, with the order helpers of BaseOrderActivity and all the
 * screen helpers below it. It can cover the screen with a progress while something loads, and with
 * a no-connection notice when the network goes while the screen has nothing to show.
 */
public abstract class BaseActivity extends BaseOrderActivity {
    private View progressView;
    private View inactiveView;

    /**
     * Shows a screen whose own views are not in the build yet: its title only.
     */
    protected void showPlainScreen(int titleId) {
        setContentView(R.layout.activity_plain);
        ((TextView) findViewById(R.id.plain_title)).setText(titleId);
    }

    protected boolean isProgressVisible() {
        return progressView != null;
    }

    protected void showProgress() {
        if (progressView == null) {
            progressView = addOverlay(new ProgressBar(this));
        }
    }

    protected void hideProgress() {
        removeOverlay(progressView);
        progressView = null;
    }

    /**
     * The screen shows what it loaded; a screen that loads its content tells when it has none.
     */
    protected boolean hasContent() {
        return true;
    }

    protected boolean isInactiveViewShown() {
        return inactiveView != null;
    }

    protected void showInactiveView() {
        if (inactiveView == null) {
            TextView notice = new TextView(this);
            notice.setText(R.string.no_internet_connection);
            notice.setGravity(Gravity.CENTER);
            notice.setBackgroundColor(getResources().getColor(android.R.color.white));
            notice.setClickable(true);
            inactiveView = addOverlay(notice);
        }
    }

    protected void hideInactiveView() {
        removeOverlay(inactiveView);
        inactiveView = null;
    }

    @Override
    protected void onNetworkLost() {
        if (!hasContent()) {
            showInactiveView();
        }
    }

    @Override
    protected void onNetworkRestored() {
        hideInactiveView();
    }

    private View addOverlay(View view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ((ViewGroup) findViewById(android.R.id.content)).addView(view, params);
        return view;
    }

    private void removeOverlay(View view) {
        if (view != null) {
            ((ViewGroup) findViewById(android.R.id.content)).removeView(view);
        }
    }

    /**
     * What the next back press does instead of leaving the screen; it runs once.
     */
    protected Runnable pendingBack;

    @Override
    public void onBackPressed() {
        Runnable back = pendingBack;
        pendingBack = null;
        if (back != null) {
            back.run();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Brings the screen up to date when it comes back to the front: the options it shows are
     * refreshed by onResumeOptions.
     */
    protected void onResumeLayout() {
        onResumeOptions();
    }

    protected void onResumeOptions() {
        // to be overridden
    }

    /**
     * A screen with a map stops moving it while the connection is gone and resumes after.
     */
    protected void pauseMapUpdates() {
        // to be overridden
    }

    protected void resumeMapUpdates() {
        // to be overridden
    }

    /**
     * Opens the Google Pay sheet for the fare, the cashless part or else the whole sum; the answer
     * comes to onActivityResult with GPAY_REQUEST_CODE, cancelled when no request can be made.
     */
    protected void requestGooglePay() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        GpayRequestBuilder builder = paymentManager.getGpayRequestBuilder();
        double amount = options.getCashlessSum() > 0 ? options.getCashlessSum() : options.getTotalSum();
        JsonElement request = builder != null ? builder.buildRequest(amount) : null;
        if (request == null || paymentManager.getPaymentsClient() == null) {
            onActivityResult(GPAY_REQUEST_CODE, Activity.RESULT_CANCELED, null);
            return;
        }
        AutoResolveHelper.resolveTask(paymentManager.getPaymentsClient()
                .loadPaymentData(PaymentDataRequest.fromJson(request.toString())), this, GPAY_REQUEST_CODE);
    }

    protected static final int GPAY_REQUEST_CODE = 42;

    /**
     * The gateway token in the payment sheet's answer, or null.
     */
    protected String getGpayToken(PaymentData paymentData) {
        JsonObject method = getGpayMethod(paymentData);
        JsonObject tokenization = method != null && method.has("tokenizationData") ? method.getAsJsonObject("tokenizationData") : null;
        return tokenization != null && tokenization.has("token") ? tokenization.get("token").getAsString() : null;
    }

    /**
     * The card the user paid with in the payment sheet, e.g. "VISA" and "1234", or null.
     */
    protected PaymentOptions.GpayCardInfo getGpayCardInfo(PaymentData paymentData) {
        JsonObject method = getGpayMethod(paymentData);
        JsonObject info = method != null && method.has("info") ? method.getAsJsonObject("info") : null;
        if (info == null) {
            return null;
        }
        PaymentOptions.GpayCardInfo cardInfo = new PaymentOptions.GpayCardInfo();
        cardInfo.cardNetwork = info.has("cardNetwork") ? info.get("cardNetwork").getAsString() : null;
        cardInfo.cardDetails = info.has("cardDetails") ? info.get("cardDetails").getAsString() : null;
        return cardInfo;
    }

    private static JsonObject getGpayMethod(PaymentData paymentData) {
        if (paymentData == null || paymentData.toJson() == null) {
            return null;
        }
        JsonObject data = JsonParser.parseString(paymentData.toJson()).getAsJsonObject();
        return data.has("paymentMethodData") ? data.getAsJsonObject("paymentMethodData") : null;
    }

    /**
     * Asks for an invoice of the amount to top up the current account, sent to the client's e-mail,
     * and shows how it went: sent; not sent, to retry; or no e-mail, which is changed on the
     * client's details.
     */
    protected void requestInvoice(double amount) {
        if (ClientInfoProvider.getInstance().getEmail() == null) {
            showInvoiceResult(amount, InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            return;
        }
        showProgress();
        compositeDisposable.a(ClientInfoProvider.getInstance().requestInvoice(amount)
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(sent -> showInvoiceResult(amount, InvoiceRequestDialog.InvoiceRequestState.REQUEST_SUCCESS),
                        error -> showInvoiceResult(amount, InvoiceRequestDialog.InvoiceRequestState.REQUEST_ERROR)));
    }

    private void showInvoiceResult(double amount, InvoiceRequestDialog.InvoiceRequestState state) {
        hideProgress();
        InvoiceRequestDialog dialog = new InvoiceRequestDialog(state);
        dialog.setListener(new InvoiceRequestDialog.InvoiceRequestListener() {
            @Override
            public void onCancelled() {
            }

            @Override
            public void onResult(boolean isError, boolean isChangeMail) {
                if (isError) {
                    requestInvoice(amount);
                } else if (isChangeMail) {
                    UserInfoActivity.start(BaseActivity.this);
                }
            }
        });
        dialog.showDialog(getSupportFragmentManager(), "INVOICE_REQUEST_DIALOG_TAG");
    }

    /**
     * Scrolls the screen so that the view (a field the keyboard opened for) is in sight.
     */
    protected void scrollToView(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
    }

    /**
     * The keyboard the view opened goes away, and the view gives up its focus.
     */
    protected void restoreScroll(View view) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    /**
     * Shows the screen again in the language just chosen; the screens under it follow when they resume.
     */
    protected void reloadScreen() {
        recreate();
    }
}
