/*
 * Builds one row of the payment-options list for paying without cash as an individual: it inflates
 * its own layout, then uses the current client info to decide the add-funds button's text and
 * visibility and the comment's spacing. bindViews must run before the two update steps, because
 * both use the bound view fields. Client info is read fresh from ClientInfoProvider on each call;
 * when it is null, most updates leave the views as inflated. The active flag set by setActiveTitle
 * decides whether add-funds clicks reach the caller's listener. The two placeholders stand in for
 * the amount while it loads; setAmount and setProgress switch them off and on.
 */
package fl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import clientinfo.ClientInfoProvider;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.select_crew.MultiLineViewPlaceholder;
import ru.zenrenix.taxophone.view.view.select_crew.SingleLineViewPlaceholder2;

import app.order.OrderManager;

import settings.AppSettings;

public class CashlessIndividualItemView extends ConstraintLayout {


    private TextView titleView;
    protected TextView commentView;
    private TextView amountView;
    private ImageView icon;
    private ImageView checkIcon;
    private Button addFundsButton;
    private View contentView;
    /**
     * Set only by setActiveTitle and read when an add-funds click arrives, so clicks made while it
     * is false are dropped.
     */
    private boolean active;
    protected TextView subtitleView;
    private SingleLineViewPlaceholder2 linePlaceholder;
    private MultiLineViewPlaceholder multiLinePlaceholder;


    public CashlessIndividualItemView(Context context) {
        super(context);

        initialize();
    }

    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.cashless_for_individual_item_view, this, true);

        bindViews();

        updateAddFundsButton();

        updateCommentMargins();
    }

    /**
     * Does nothing when client info is null. When isInvoiceRequired holds, the button becomes a
     * visible request-invoice button. Otherwise it gets the add-funds label and is hidden if any
     * one of four client flags forbids it. Example: hidden false, PtPay-discount flag false, add
     * funds allowed and discount balance shown gives an enabled, visible button, with the amount
     * and both placeholders shown too.
     */
    private void updateAddFundsButton() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        if (clientInfo != null)
            if (isInvoiceRequired()) {
                if (isInvoiceRequired()) {
                    addFundsButton.setText(R.string.request_invoice_btn_text);
                    addFundsButton.setVisibility(View.VISIBLE);
                } else addFundsButton.setVisibility(View.GONE);

            } else {
                addFundsButton.setText(R.string.add_funds_bnt_title);

                boolean allowAddFounds = clientInfo.isAddFundsAllowed();
                boolean showDiscountBalace = clientInfo.isShowDiscountBalance();
                boolean needShowPtPayDiscountBalance = clientInfo.isNeedShowPtPayDiscountBalance();

                // Any one of these four conditions is enough to hide the button. Reaching the else
                // branch therefore means add funds is allowed and the discount balance is shown.
                if (clientInfo.isAddFundsHidden() || needShowPtPayDiscountBalance || !allowAddFounds || !showDiscountBalace)
                    addFundsButton.setVisibility(View.GONE);
                else {
                    addFundsButton.setEnabled(allowAddFounds);

                    if (allowAddFounds) {
                        if (showDiscountBalace || clientInfo.isShowBalance()) {
                            addFundsButton.setVisibility(View.VISIBLE);
                            amountView.setVisibility(View.VISIBLE);
                            linePlaceholder.setVisibility(View.VISIBLE);
                            multiLinePlaceholder.setVisibility(View.VISIBLE);
                        } else {
                            addFundsButton.setVisibility(View.GONE);
                            amountView.setVisibility(View.GONE);
                            linePlaceholder.setVisibility(View.GONE);
                            multiLinePlaceholder.setVisibility(View.GONE);
                        }
                    }
                }
            }
    }

    private void bindViews() {
        contentView = findViewById(R.id.item_payment_options_view);
        icon = findViewById(R.id.item_payment_options_icon);
        titleView = findViewById(R.id.item_payment_options_title);
        subtitleView = findViewById(R.id.item_payment_options_subtitle);
        amountView = findViewById(R.id.item_payment_options_amount);
        linePlaceholder = findViewById(R.id.line_placeholder);
        checkIcon = findViewById(R.id.item_payment_options_check);
        addFundsButton = findViewById(R.id.item_payment_options_add_funds);
        commentView = findViewById(R.id.item_payment_options_comment);
        multiLinePlaceholder = findViewById(R.id.multi_line_placeholder);
    }

    /**
     * The listener runs only while the row is active; otherwise the click is swallowed and nothing
     * is reported.
     */
    private void invokeIfActive(final View.OnClickListener listener, View view) {
        if (active) {
            listener.onClick(view);
        }
    }

    /**
     * True only with client info present and at least one of the currency or payment-string flags
     * set; setProgress uses it to choose whether the comment returns after loading.
     */
    private boolean isPaymentEnabled() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        return clientInfo != null && (clientInfo.isUseCurrency() || clientInfo.isUsePaymentString());
    }

    /**
     * Works out two flags. useCurrency needs a non-empty currency from PaymentManager and the
     * client's currency flag. usePaymentString needs a non-empty formatted balance and the
     * client's payment-string flag. With neither flag, the multi-line placeholder is hidden and
     * its animation stopped. Otherwise the comment's top margin is normal_margin when both flags
     * are set and smallest_margin when only one is. Example: useCurrency true and usePaymentString
     * false gives the small margin and single-line placeholder mode.
     */
    private void updateCommentMargins() {
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        if (info != null) {
            String paymentCurrency = PaymentManager.getInstance().getPaymentCurrency();
            String paymentCurrencyFormat = PaymentManager.getInstance().getPaymentCurrency();
            // The currency string serves as the format pattern, so the balance shows up in the
            // result only where that pattern holds a format specifier.
            String paymentString = String.format(paymentCurrencyFormat, info.getBalance());
            boolean useCurrency = !TextUtils.isEmpty(paymentCurrency) && info.isUseCurrency();
            boolean usePaymentString = !TextUtils.isEmpty(paymentString) && info.isUsePaymentString();
            boolean showBothLines = useCurrency && usePaymentString;

            if (!useCurrency && !usePaymentString) {
                AnimationUtils.hide(multiLinePlaceholder);
                multiLinePlaceholder.stopAnimation();

            } else {
                int topMargin = (int) getContext().getResources().getDimension(showBothLines ? R.dimen.normal_margin : R.dimen.smallest_margin);
                // The cast requires the comment view's layout params to be margin params; the new
                // margin takes effect only after setLayoutParams and requestLayout.
                MarginLayoutParams params = (MarginLayoutParams) commentView.getLayoutParams();
                params.topMargin = topMargin;
                commentView.setLayoutParams(params);
                commentView.requestLayout();

                multiLinePlaceholder.setDoubleLineMode(showBothLines);
            }
        }
    }

    //==============================Public Methods=============================================================

    public boolean isInvoiceRequired() {

        // Returns true only when invoice requests are not disabled in settings, client info
        // exists, the client can make payment, and there are no current orders.
        if (AppSettings.getInstance().isInvoiceRequestDisabled())
            return false;

        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();

        if (info == null)
            return false;

        boolean canMakePayment = info.canMakePayment();

        // A null order list counts the same as an empty one, so both allow an invoice.
        return canMakePayment && (OrderManager.getInstance().getOrdersList() == null || OrderManager.getInstance().getOrdersList().size() == 0);
    }

    /**
     * Stores the flag, colours the title with the primary colour when active and the secondary
     * colour when not, and sets the add-funds button's enabled state to match. This can override
     * the state set during initialization.
     */
    public void setActiveTitle(boolean active) {
        this.active = active;
        (active ? titleView :
                titleView).setTextColor(ContextCompat.getColor(getContext(), active ?
                R.color.primary_text_color : R.color.secondary_text_color));

        addFundsButton.setEnabled(this.active);
    }

    public void setAddFundsClickListener(final View.OnClickListener listener) {
        // The active check happens when the click arrives, not when the listener is registered, so
        // later setActiveTitle calls still gate it.
        addFundsButton.setOnClickListener(view -> invokeIfActive(listener, view));
    }

    /**
     * Receiving the amount ends the loading state, so both placeholders are removed here.
     */
    public void setAmount(String title) {
        amountView.setText(title);

        linePlaceholder.setVisibility(GONE);
        multiLinePlaceholder.setVisibility(GONE);
    }

    public void setCheckIcon(Drawable drawable) {
        checkIcon.setImageDrawable(drawable);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        contentView.setOnClickListener(clickListener);
    }

    /**
     * Applies focusable, clickable and enabled to the inner content row and the add-funds button,
     * not to this layout itself.
     */
    @Override
    public void setClickable(boolean clickable) {
        contentView.setFocusable(clickable);
        contentView.setClickable(clickable);
        contentView.setEnabled(clickable);

        addFundsButton.setFocusable(clickable);
        addFundsButton.setClickable(clickable);
        addFundsButton.setEnabled(clickable);
    }

    public void setComment(String comment) {
        commentView.setText(comment);

        // TextUtils.isEmpty treats null as empty, so a null or empty comment removes the view from
        // the layout.
        commentView.setVisibility(TextUtils.isEmpty(comment) ? GONE : VISIBLE);
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    /**
     * Acts only when client info exists and the discount balance is shown. While loading, the
     * amount and comment turn INVISIBLE so they keep their space, and the placeholders show.
     * Afterwards the amount shows, the comment shows only if isPaymentEnabled, and the
     * placeholders are removed.
     */
    public void setProgress(boolean isProgress) {
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        if (info != null && info.isShowDiscountBalance()) {
            amountView.setVisibility(isProgress ? View.INVISIBLE : View.VISIBLE);
            commentView.setVisibility(isProgress ? View.INVISIBLE : (isPaymentEnabled() ? View.VISIBLE : View.GONE));
            linePlaceholder.setVisibility(isProgress ? VISIBLE : GONE);
            multiLinePlaceholder.setVisibility(isProgress ? VISIBLE : GONE);
        }
    }

    public void setSubTitle(String subTitle) {
        subtitleView.setText(subTitle);
    }

    public void setTitle(int title) {
        titleView.setText(title);
    }
}
