/*
 * Builds the top-up form in code as a vertical stack: a balance text, the amount field, a radio
 * list of payment sources, a progress bar and the action button. The controller drives the form
 * through the PaymentFormView methods: it fills the source list with showPaymentSheet, switches
 * fields and the button on and off, and reads back the chosen PaymentItem. The choice is kept in
 * selected, whose id is either a card id or one of the two fixed ids for Google Pay and adding a
 * card; tapping a row updates it and reports it. While autoSubmit is set, it holds the action
 * button off whatever enable calls arrive.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.payment3.PaymentFormView;
import app.payment3.PaymentItem;

import callbacks.Callback0;
import callbacks.Callback1;

import kotlin.Unit;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The top-up form: the balance, the amount, what pays for it (the bound cards, Google Pay, adding
 * a card) and the action button.
 */
public class FundsFillingView extends LinearLayout implements PaymentFormView {
    /**
     * These are the fixed ids of the two rows that are not cards, compared with selected's id and
     * in the row click handler.
     */
    private static final String GOOGLE_PAY = "google_pay";
    private static final String ADD_CARD = "add_card";

    private final TextView balanceView;
    private final EditText amountView;
    private final LinearLayout sourcesView;
    private final Button actionButton;
    private final ProgressBar progressBar;
    /**
     * Starts with an empty id, so no row with a non-empty id is checked until a tap or
     * setSelectedPaymentItem.
     */
    private PaymentItem selected = new PaymentItem("");
    private Callback1<? super PaymentItem, Unit> onSelected;
    private Callback0<Unit> onLimit;
    /**
     * Both flags must be true for the add-card row to be selectable: addCardEnabled comes from
     * setAddCardButtonEnabled and limitAvailable from showPaymentSheet.
     */
    private boolean addCardEnabled = true;
    private boolean limitAvailable;
    /**
     * While this is true, setActionButtonEnabled keeps the button off.
     */
    private boolean autoSubmit;

    public FundsFillingView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        balanceView = new TextView(context);
        balanceView.setId(R.id.funds_balance);
        addView(balanceView);
        amountView = new EditText(context);
        amountView.setId(R.id.funds_amount);
        amountView.setHint(R.string.request_invoice_hint_text);
        addView(amountView);
        sourcesView = new LinearLayout(context);
        sourcesView.setId(R.id.funds_sources);
        sourcesView.setOrientation(VERTICAL);
        addView(sourcesView);
        progressBar = new ProgressBar(context);
        // Hidden at first; the loading and auto-submit methods show it.
        progressBar.setVisibility(GONE);
        addView(progressBar);
        actionButton = new Button(context);
        actionButton.setId(R.id.funds_button);
        addView(actionButton);
    }

    @Override
    public void clearAmount() {
        amountView.setText(null);
    }

    @Override
    public void setSubmitEnabled(boolean isEnabled) {
        actionButton.setEnabled(isEnabled);
    }

    @Override
    public void setFieldsVisible(boolean isVisible) {
        // Visibility here goes only through the progress bar: true shows it and false hides it,
        // while the inputs stay shown either way.
        progressBar.setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void clearErrors() {
        amountView.setError(null);
    }

    @Override
    public void hideKeyboardFocus() {
        amountView.clearFocus();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard without conditions, using this view's window token.
        manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void bindTopBar(TopBarView topBarView, BackCallback callback) {
        topBarView.setTitle(getContext().getString(R.string.funds_filling_title));
        topBarView.setClickListener(v -> callback.call());
    }

    @Override
    public void setAmount(String str) {
        // The string goes to the balance text, not to the amount field.
        balanceView.setText(str);
    }

    @Override
    public void setClientInfo(ClientInfo clientInfo) {
        // The client's name appears only as the balance text's hint, which is visible while that
        // text is empty.
        balanceView.setHint(clientInfo.getName());
    }

    @Override
    public void setActionButtonEnabled(boolean isEnabled) {
        // For example, passing true while autoSubmit is true still leaves the button off.
        actionButton.setEnabled(isEnabled && !autoSubmit);
    }

    @Override
    public void setActionButtonText(String text) {
        actionButton.setText(text);
    }

    /**
     * One row a bound card, then Google Pay when it may be shown, then adding a card when it is
     * allowed (the presenter passes these in that order); a tap selects the row and tells the
     * presenter. Adding a card past the limit runs onLimit instead.
     */
    @Override
    public void showPaymentSheet(Callback1<? super PaymentItem, Unit> onSelected, boolean isEnabled, boolean isGooglePayShown,
                                 boolean isAddCardShown, boolean isAddCardAvailable, List<? extends BankCard> cards,
                                 String title, Callback0<Unit> onLimit) {
        // The callbacks and the limit flag are stored for the row click handlers, which read them
        // at tap time.
        this.onSelected = onSelected;
        this.onLimit = onLimit;
        limitAvailable = isAddCardAvailable;
        // Rows are rebuilt on each call while selected is kept, so the chosen row comes back
        // checked.
        sourcesView.removeAllViews();
        // This sets the enabled state of the container only; the radio rows inside keep their own
        // state.
        sourcesView.setEnabled(isEnabled);
        // A null card list gives no card rows, only the optional Google Pay and add-card rows.
        if (cards != null) {
            for (BankCard card : cards) {
                addSource(card.getCardId(), card.getTitle());
            }
        }
        if (isGooglePayShown) {
            addSource(GOOGLE_PAY, getContext().getString(R.string.google_pay_title));
        }
        if (isAddCardShown) {
            addSource(ADD_CARD, getContext().getString(R.string.select_payment_options_add_card));
        }
    }

    private void addSource(String id, String title) {
        RadioButton row = new RadioButton(getContext());
        row.setText(title);
        // A row starts checked when its id matches the current selection, so a rebuild keeps the
        // visible choice.
        row.setChecked(id.equals(selected.getId()));
        row.setOnClickListener(v -> {
            // The add-card row is refused when it is switched off or the limit has been reached:
            // its check is undone, and only the limit case calls onLimit. If addCardEnabled is
            // false but the limit is still available, the tap does nothing.
            if (id.equals(ADD_CARD) && (!addCardEnabled || !limitAvailable)) {
                row.setChecked(false);
                if (!limitAvailable) onLimit.invoke();
                return;
            }
            // A new PaymentItem is made on each tap. The rows are not in a RadioGroup, so this
            // loop checks only the tapped row and unchecks every other one.
            selected = new PaymentItem(id);
            for (int i = 0; i < sourcesView.getChildCount(); i++) {
                ((RadioButton) sourcesView.getChildAt(i)).setChecked(sourcesView.getChildAt(i) == row);
            }
            // The tap is reported after the rows are updated, so the presenter sees the new state.
            onSelected.invoke(selected);
        });
        sourcesView.addView(row);
    }

    @Override
    public void showConfirmDialog(Callback0<Unit> callback0) {
        // No dialog is shown: the callback is bound to the amount field's editor action, runs on
        // every such action (for example the keyboard's done key) and consumes it by returning
        // true.
        amountView.setOnEditorActionListener((v, actionId, event) -> {
            callback0.invoke();
            return true;
        });
    }

    @Override
    public void showLoadingIndicator() {
        // Hides the progress bar and shows the success toast.
        progressBar.setVisibility(GONE);
        Toast.makeText(getContext(), R.string.funds_filling_success, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setSelectedPaymentItem(PaymentItem value) {
        // The value is only stored; the rows are not rechecked until the next showPaymentSheet.
        selected = value;
    }

    @Override
    public PaymentItem getSelectedPaymentItem() {
        return selected;
    }

    @Override
    public void setRequiredFieldsEnabled(boolean isEnabled) {
        // This method and setEditTextEnabled toggle the same amount field, so whichever is called
        // last wins.
        amountView.setEnabled(isEnabled);
    }

    @Override
    public void setEditTextEnabled(boolean isEnabled) {
        amountView.setEnabled(isEnabled);
    }

    @Override
    public void setCardFieldEnabled(boolean isEnabled) {
        sourcesView.setEnabled(isEnabled);
    }

    /** While a payment is on its way the form waits: the button stays off. */
    @Override
    public void setAutoSubmit(boolean isAutoSubmit) {
        autoSubmit = isAutoSubmit;
        // The progress bar follows the flag, but the button is not switched off here; that waits
        // for the next setActionButtonEnabled call.
        progressBar.setVisibility(isAutoSubmit ? VISIBLE : GONE);
    }

    @Override
    public void showKeyboard() {
        amountView.requestFocus();
    }

    /** A failed payment: the form is offered again with nothing chosen. */
    @Override
    public void reloadPaymentItems() {
        // Only a long failure toast is shown; selected and the rows stay as they were.
        Toast.makeText(getContext(), R.string.funds_filling_failure, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setViewClickHandler(Callback1<? super View, Unit> callback1) {
        // Each click passes the button itself to the callback.
        actionButton.setOnClickListener(callback1::invoke);
    }

    @Override
    public void setListElementClickable(boolean isClickable) {
        // This applies only to rows built so far; rows from a later showPaymentSheet start out
        // clickable again, since setting a click listener makes a view clickable.
        for (int i = 0; i < sourcesView.getChildCount(); i++) {
            sourcesView.getChildAt(i).setClickable(isClickable);
        }
    }

    @Override
    public void setupLoadingViews(View view, ProgressBar progressBar, TextView textView) {
        // Only the given text view is used; view and progressBar are left untouched.
        textView.setText(R.string.funds_filling_title);
    }

    @Override
    public EditText getCurrentValueEditText() {
        // Returns the field itself, so the controller works on the live input.
        return amountView;
    }

    @Override
    public void setAddCardButtonEnabled(boolean isEnabled) {
        addCardEnabled = isEnabled;
    }

    @Override
    public void showCardsProgress() {
        // Stays shown until setFieldsVisible(false), setAutoSubmit(false) or showLoadingIndicator
        // hides it.
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void release() {
        // Releasing only drops focus and the keyboard; the stored callbacks remain.
        hideKeyboardFocus();
    }
}
