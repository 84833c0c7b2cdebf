/*
 * Declares what a payment form view offers its caller: amount entry, enabling of fields and
 * buttons, keyboard and focus control, loading indicators, a payment-method sheet, a confirm
 * dialog and the selected PaymentItem. FundsFillingView2 uses it as its MvpView type argument, and
 * FundsFillingFieldSetter injects an instance into FundsFillingActivity.
 */
package app.payment3;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import callbacks.Callback0;
import callbacks.Callback1;

import mvp.BackCallback;

import java.util.List;

import kotlin.Unit;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface PaymentFormView {
    void clearAmount();

    void setSubmitEnabled(boolean isEnabled);

    void setFieldsVisible(boolean isVisible);

    void clearErrors();

    void hideKeyboardFocus();

    void bindTopBar(TopBarView topBarView, BackCallback callback);

    void setAmount(String str);

    void setClientInfo(ClientInfo clientInfo);

    void setActionButtonEnabled(boolean isEnabled);

    void setActionButtonText(String text);

    /**
     * The sheet request carries four availability flags, the card list and a title. The Callback1
     * accepts a PaymentItem and the Callback0 takes no argument, and both return kotlin Unit.
     */
    void showPaymentSheet(Callback1<? super PaymentItem, Unit> callback1, boolean isCardEnabled, boolean isBonusesEnabled, boolean isUpayEnabled, boolean isGooglePayAvailable, List<? extends BankCard> availableCards, String title, Callback0<Unit> callback0);

    void showConfirmDialog(Callback0<Unit> callback0);

    void showLoadingIndicator();

    void setSelectedPaymentItem(PaymentItem value);

    PaymentItem getSelectedPaymentItem();

    void setRequiredFieldsEnabled(boolean isEnabled);

    void setEditTextEnabled(boolean isEnabled);

    void setCardFieldEnabled(boolean isEnabled);

    void setAutoSubmit(boolean isAutoSubmit);

    void showKeyboard();

    void reloadPaymentItems();

    void setViewClickHandler(Callback1<? super View, Unit> callback1);

    void setListElementClickable(boolean isClickable);

    void setupLoadingViews(View view, ProgressBar progressBar, TextView textView);

    EditText getCurrentValueEditText();

    void setAddCardButtonEnabled(boolean isEnabled);

    void showCardsProgress();

    void release();
}
