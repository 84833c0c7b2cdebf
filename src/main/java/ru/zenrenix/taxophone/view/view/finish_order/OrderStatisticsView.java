/*
 * Renders a summary card for a finished order: a header with duration, price text and amount, then
 * up to five label/value rows plus two extra amount views that show how the total was split across
 * bonuses, cash, cashless and card payments. Callers set a mode string with setCurrentDisplayType,
 * then call onContentReady or setCurrentHistoryItem, and each call re-renders the card. In
 * "payment" and "completion" mode the figures come from the PaymentManager and OrderManager
 * singletons, and in "history" mode they come from the stored history item. getInvoiceParams
 * gathers the split into an InvoiceParams, and the inner InvoiceRenderer lays out the rows from it
 * in a bonus arrangement or a plain payment arrangement.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import clientinfo.ClientInfoProvider;

import app.payment.PaymentManager;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryPaymentOptions;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import app.order.OrderManager;
import app.order2.Order;

public class OrderStatisticsView extends BaseOverScrollView {

    /**
     * Header title. It is shown with a mode-specific string in "payment" and "completion" mode,
     * and hidden and cleared in "history" mode.
     */
    private TextView title;
    private TextView cost;
    private TextView time;
    private TextView distance;

    /**
     * Container found by statistics_root. updateBackground sets its background and padding for
     * each mode.
     */
    private View root;

    /**
     * Labels of the five invoice rows. What each row means depends on the layout InvoiceRenderer
     * picks. For example, the first label may hold a client type, a cash label or a payment name,
     * or it may be a zero-height spacer in the bonus layout.
     */
    private TextView firstLineText;
    private TextView secondLineText;
    private TextView thirdLineText;
    private TextView fourthLineText;
    private TextView fifthLineText;

    /**
     * Values of the five invoice rows. The group setters hide the regular value views when an
     * amount goes into one of the extra amount views below instead.
     */
    private TextView firstLineValue;
    private TextView secondLineValue;
    private TextView thirdLineValue;
    private TextView fourthLineValue;
    private TextView fifthLineValue;
    /**
     * Extra amount views that sit between rows one and two and between rows two and three. The
     * payment layout writes a card or cashless amount into the first one, and the bonus layout
     * writes a card amount into the second.
     */
    private TextView paymentLine12Value;
    private TextView paymentLine23Value;

    /**
     * Mode string. It is "payment" by default, and otherwise "completion", "history" or any other
     * value; onContentReady handles other values in its default branch. It must not be null,
     * because onContentReady switches on it.
     */
    private String displayType;
    /**
     * Set only through setCurrentHistoryItem. When it is non-null, the renderer's client-type
     * lookups read it instead of the current order, whatever the mode.
     */
    private OrdersHistoryItem historyItem;

    /**
     * The layout is inflated immediately so that every view field is bound before any render call.
     * No figures are shown until onContentReady runs.
     */
    public OrderStatisticsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        displayType = "payment";

        inflateLayout();
    }

    /**
     * Turns a payment name into a row label by appending a colon, so "X" becomes "X:". A null or
     * empty name falls back to the cashless string resource.
     */
    private String formatPaymentLabel(String paymentName) {
        if (!TextUtils.isEmpty(paymentName)) {
            return paymentName + ":";
        }
        return getResources().getString(R.string.order_statistics_cashless);
    }

    /**
     * Hides only the first three rows. Rows four and five and the two extra amount views keep
     * whatever state they had.
     */
    private void hideLineRows() {
        setRowVisibility(firstLineText, firstLineValue, GONE);
        setRowVisibility(secondLineText, secondLineValue, GONE);
        setRowVisibility(thirdLineText, thirdLineValue, GONE);
    }

    private void inflateLayout() {
        // With attachToRoot set to true, the layout becomes children of this view, and the
        // returned view is this view itself, so the lookups in bindViews search the inflated tree.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_order_statistics, this, true);
        bindViews(contentView);
    }

    /**
     * Caches each child by ID. A missing ID leaves its field null, and later setText or
     * setVisibility calls on it would fail.
     */
    private void bindViews(View view) {
        root = view.findViewById(R.id.statistics_root);
        title = view.findViewById(R.id.order_statistics_title);
        time = view.findViewById(R.id.order_statistics_time);
        cost = view.findViewById(R.id.order_statistics_cost);
        distance = view.findViewById(R.id.order_statistics_distance);
        paymentLine12Value = view.findViewById(R.id.payment_1_2_line_value);
        paymentLine23Value = view.findViewById(R.id.payment_2_3_line_value);
        firstLineText = view.findViewById(R.id.order_statistics_first_line_text);
        secondLineText = view.findViewById(R.id.order_statistics_second_line_text);
        thirdLineText = view.findViewById(R.id.order_statistics_third_line_text);
        fourthLineText = view.findViewById(R.id.order_statistics_four_line_text);
        fifthLineText = view.findViewById(R.id.order_statistics_five_line_text);
        firstLineValue = view.findViewById(R.id.order_statistics_first_line_value);
        secondLineValue = view.findViewById(R.id.order_statistics_second_line_value);
        thirdLineValue = view.findViewById(R.id.order_statistics_third_line_value);
        fourthLineValue = view.findViewById(R.id.order_statistics_four_line_value);
        fifthLineValue = view.findViewById(R.id.order_statistics_five_line_value);
    }

    /**
     * Applies one visibility value to both views of a row, so the row is shown or hidden as a
     * unit.
     */
    private void setRowVisibility(TextView labelView, TextView valueView, int visibility) {
        labelView.setVisibility(visibility);
        valueView.setVisibility(visibility);
    }

    /**
     * Fills the three header views from the arguments in order. onContentReady passes the
     * OrderManager price text as the second argument, so in live modes that text lands in the
     * distance view.
     */
    private void setStatisticsTexts(String timeText, String distanceText, String costText) {
        time.setText(timeText);
        TextView textView;
        // The cost view receives the amount only when multi-order mode is on. Otherwise costText
        // is replaced by null, which clears the view.
        if (OrderManager.getInstance().isMultiOrderEnabled()) {
            textView = cost;
        } else {
            costText = null;
            textView = cost;
        }
        textView.setText(costText);
        distance.setText(distanceText);
    }

    /**
     * Shows the first three rows and renders the split only when parameters exist and multi-order
     * mode is on; otherwise it hides those rows. getInvoiceParams returns null only in history
     * mode when no item is set, so in the other modes the flag alone decides.
     */
    private void showInvoiceDetails() {
        InvoiceParams invoiceParams;

        // The assignment inside the condition runs first, so getInvoiceParams is evaluated even
        // when multi-order mode is off.
        if ((invoiceParams = getInvoiceParams()) != null && OrderManager.getInstance().isMultiOrderEnabled()) {
            setRowVisibility(firstLineText, firstLineValue, VISIBLE);
            setRowVisibility(secondLineText, secondLineValue, VISIBLE);
            setRowVisibility(thirdLineText, thirdLineValue, VISIBLE);
            // A new renderer is created for each call. It holds no state of its own and writes
            // straight into the outer view's fields.
            new InvoiceRenderer().showInvoice(invoiceParams);
        } else {
            hideLineRows();
        }
    }

    /**
     * "payment" and "completion" share a shadowed, bottom-sided background with normal side
     * padding. "history" uses rounded corners with wider side padding. Any other mode leaves the
     * background and padding as they are.
     */
    private void updateBackground() {
        String displayType;

        switch (displayType = this.displayType) {
            case "payment":
            case "completion":
                this.root
                    .setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.bottom_sided_rect_shadow_background));
                this.root.setPadding(
                    (int)this.getResources().getDimension(R.dimen.normal_margin),
                    (int)this.getResources().getDimension(R.dimen.smallest_margin),
                    (int)this.getResources().getDimension(R.dimen.normal_margin),
                    (int)this.getResources().getDimension(R.dimen.small_margin)
                );
                break;
            // The bottom padding below reads the third row as showInvoiceDetails left it, which is
            // why onContentReady calls this method last.
            case "history":
                this.root.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.round_corners_background));
                // A filled third line needs more room at the bottom
                this.root.setPadding(
                    (int)this.getResources().getDimension(R.dimen.large_icon_size),
                    (int)this.getResources().getDimension(R.dimen.small_margin),
                    (int)this.getResources().getDimension(R.dimen.large_icon_size),
                    (this.thirdLineValue.getVisibility() == VISIBLE && !this.thirdLineValue.getText().equals("")) ?
                        (int)this.getResources().getDimension(R.dimen.medium_margin) :
                        (int)this.getResources().getDimension(R.dimen.small_margin)
                );
                break;

        }
    }

    /**
     * Header time and distance and the first three rows use the secondary size in history mode and
     * the medium size otherwise. getDimension already returns pixels, so unit 0, which is
     * TypedValue.COMPLEX_UNIT_PX, stops Android from scaling the size again. The title, cost and
     * rows four and five keep their layout sizes.
     */
    private void setTextSizes(boolean isSecondaryDisplay) {
        int textSize = (isSecondaryDisplay) ?
                (int) this.getResources().getDimension(R.dimen.secondary_text_size) :
                (int) this.getResources().getDimension(R.dimen.medium_text_size);
        this.time.setTextSize(/*unit */0, /*size*/ textSize);
        this.distance.setTextSize(/*unit */0, /*size*/ textSize);
        this.firstLineText.setTextSize(/*unit */0, /*size*/ textSize);
        this.secondLineText.setTextSize(/*unit */0, /*size*/ textSize);
        this.thirdLineText.setTextSize(/*unit */0, /*size*/ textSize);
        this.firstLineValue.setTextSize(/*unit */0, /*size*/ textSize);
        this.secondLineValue.setTextSize(/*unit */0, /*size*/ textSize);
        this.thirdLineValue.setTextSize(/*unit */0, /*size*/ textSize);
    }

    /**
     * In every mode, a fully auto-paid order shows its total through formatPrice, because both
     * branches of the mode check return the same value. Otherwise, when the tariff flag is on, the
     * total goes through formatSum. Failing both, getNonHoldCostAmountValue decides between the
     * total with or without tips.
     */
    private String getAmountString() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (displayType.equals("completion")) {
            if (paymentManager.getPaymentOptions().isFullyPaidByAuto()) {
                return paymentManager.formatPrice(paymentManager.getTotalSum());
            }
        } else if (paymentManager.getPaymentOptions().isFullyPaidByAuto()) {
            return paymentManager.formatPrice(paymentManager.getTotalSum());
        }
        if (OrderManager.getInstance().isTariffEnabled()) {
            return paymentManager.formatSum(paymentManager.getTotalSum());
        }
        return getNonHoldCostAmountValue();
    }

    /**
     * Builds the split from one of three sources. Live modes read the current PaymentManager
     * options. "history" reads the stored item, or returns null if no item is set. Any other mode
     * gets all-zero amounts with no name and no pay system.
     */
    private InvoiceParams getInvoiceParams() {
        double commissionSum;
        double cardSum;
        double cashlessSum;
        double bonusSum;
        double cashSum;
        String clientName;
        OrdersHistoryItem.PaySystem paySystem;
        PaymentManager paymentManager = PaymentManager.getInstance();
        boolean isCompletion = this.displayType.equals("completion");
        // "payment" and "completion" skip this whole block and fall through to the live-data code
        // at the end.
        if (!isCompletion && !this.displayType.equals("payment")) {
            if (this.displayType.equals("history")) {
                if (this.historyItem == null) {
                    return null;
                }
                HistoryPaymentOptions paymentOptions = this.historyItem.getPaymentOptions();
                // When the history item has no payment options, every sum is zero. With zero
                // bonus, the renderer then takes the payment layout, and because no amount is
                // positive it fills no row.
                if (paymentOptions != null) {
                    bonusSum = paymentOptions.getBonusSum();
                    cashSum = paymentOptions.getCashSum();
                    cashlessSum = paymentOptions.getCashlessSum();
                    cardSum = paymentOptions.getCardSum();
                    // History data carry no commission amount, so the commission rows never appear
                    // for history entries.
                    commissionSum = 0.0d;
                } else {
                    commissionSum = 0.0d;
                    cardSum = 0.0d;
                    cashlessSum = 0.0d;
                    bonusSum = 0.0d;
                    cashSum = 0.0d;
                }
                clientName = this.historyItem.getClientName();
                // The checks run in order, so a card flag wins over any Google Pay, Apple Pay or
                // QR flag.
                if (this.historyItem.isCardPayUsed()) {
                    paySystem = OrdersHistoryItem.PaySystem.CARD;
                } else if (this.historyItem.isGooglePayUsed()) {
                    paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
                } else if (this.historyItem.isApplePayUsed()) {
                    paySystem = OrdersHistoryItem.PaySystem.APPLE_PAY;
                } else if (this.historyItem.isQrPayUsed()) {
                    paySystem = OrdersHistoryItem.PaySystem.QR;
                } else {
                    paySystem = null;
                }
                return new InvoiceParams(bonusSum, cashSum, cashlessSum, cardSum, commissionSum, clientName, paySystem);
            }
            // All-zero parameters for modes other than the three known ones.
            clientName = null;
            paySystem = null;
            cashSum = 0.0;
            bonusSum = 0.0;
            cashlessSum = 0.0;
            cardSum = 0.0;
            commissionSum = 0.0;
            return new InvoiceParams(bonusSum, cashSum, cashlessSum, cardSum, commissionSum, clientName, paySystem);
        }
        // PaymentManager must have payment options in live modes, because they are read here
        // without a null check.
        PaymentOptions currentPaymentOptions = paymentManager.getPaymentOptions();
        bonusSum = currentPaymentOptions.getBonusAmount();
        cashSum = currentPaymentOptions.getCashSum();
        cashlessSum = currentPaymentOptions.getCashlessSum();
        cardSum = currentPaymentOptions.getCardSum();
        commissionSum = currentPaymentOptions.getCardCommissionValue();
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        // The current order's client phone goes into the paymentName slot. The renderer uses it as
        // the label for cashless amounts through formatPaymentLabel. With no current order it is
        // null, so the cashless string resource is used instead.
        clientName = currentOrder != null ? currentOrder.getClientPhone() : null;
        // Live data check card, then Google Pay, then QR; live orders have no Apple Pay case.
        if (currentPaymentOptions.isCardPayment())
            paySystem = OrdersHistoryItem.PaySystem.CARD;
        else if (currentPaymentOptions.isGpayPayment())
            paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
        else
            paySystem = currentPaymentOptions.isQrPayment() ? OrdersHistoryItem.PaySystem.QR : null;
        return new InvoiceParams(bonusSum, cashSum, cashlessSum, cardSum, commissionSum, clientName, paySystem);
    }

    /**
     * In "payment" or "completion" mode, when the payment is by card or the card share is positive
     * (for example a card sum of 150), the total with tips is formatted. Otherwise, including
     * history mode, the plain total is formatted after unboxing it with doubleValue.
     */
    private String getNonHoldCostAmountValue() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        return paymentManager.formatPrice((
                (this.displayType.equals("completion") || this.displayType.equals("payment"))
                    && (paymentManager.getPaymentOptions().isCardPayment()
                || paymentManager.getPaymentOptions().getCardSum() > 0.0d)
        ) ? paymentManager.getTotalWithTips() : paymentManager.getTotalSum().doubleValue());
    }

    /**
     * Non-static inner class, so it can write the outer view's row fields directly. showInvoice is
     * its entry point.
     */
    private class InvoiceRenderer {

        /**
         * Casts the layout params to MarginLayoutParams, so the parent must supply margin-capable
         * params or the cast throws. requestLayout makes the new margin take effect.
         */
        private void setTopMargin(View view, int topMargin) {
            if (view != null) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                if (marginLayoutParams != null) {
                    marginLayoutParams.topMargin = topMargin;
                }
                view.setLayoutParams(marginLayoutParams);
                view.requestLayout();
            }
        }

        /**
         * Returns an empty label unless the card amount is positive. An empty label hides its view
         * in the group setters. Google Pay and Apple Pay use fixed labels, QR uses a resource
         * string, and any other value, including null, uses the card string.
         */
        private String getPaySystemLabel(InvoiceParams invoiceParams) {
            if (invoiceParams.cardAmount > 0.0d) {
                OrdersHistoryItem.PaySystem paySystem = invoiceParams.paySystem;
                if (paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY) {
                    return "Google Pay:";
                }
                if (paySystem == OrdersHistoryItem.PaySystem.APPLE_PAY) {
                    return "Apple Pay:";
                }
                if (paySystem == OrdersHistoryItem.PaySystem.QR)
                    return OrderStatisticsView.this.getResources().getString(R.string.select_payment_options_qr);
                else
                    return OrderStatisticsView.this.getResources().getString(R.string.order_statistics_card);
            }
            return "";
        }

        /**
         * Linear search that returns the first non-null entry whose id matches. It returns null
         * for a null or empty list or when nothing matches.
         */
        private ClientInfo findClientInfo(List<ClientInfo> list, int clientId) {
            if (list != null && !list.isEmpty()) {
                for (ClientInfo clientInfo : list) {
                    if (clientInfo != null && clientInfo.getId() == clientId) {
                        return clientInfo;
                    }
                }
            }
            return null;
        }

        /**
         * A history item takes precedence. Family owner and family member orders both get the
         * family string, and any other history order gets the individual string. Without a history
         * item, the current order's client id is looked up in ClientInfoProvider. No order, an id
         * of zero or below, or no matching entry gives an empty label.
         */
        private String getClientTypeLabel() {
            if (OrderStatisticsView.this.historyItem != null) {
                if (OrderStatisticsView.this.historyItem.isFamilyOwnerOrder()) {
                    return OrderStatisticsView.this.getResources().getString(R.string.nav_item_favorites_family_msg);
                } else if (OrderStatisticsView.this.historyItem.isFamilyMemberOrder()) {
                    return OrderStatisticsView.this.getResources().getString(R.string.nav_item_favorites_family_msg);
                } else {
                    return OrderStatisticsView.this.getResources().getString(R.string.activity_balance_item_client_type_individual);
                }
            }
            Order currentOrder = OrderManager.getInstance().getCurrentOrder();
            if (currentOrder != null) {
                int clientId = currentOrder.getClientId();
                if (clientId > 0) {
                    return getClientTypeName(findClientInfo(ClientInfoProvider.getInstance().getClientInfoList(), clientId));
                }
            }
            return "";
        }

        /**
         * Legal entity is checked before family, so an entry flagged as both is shown as an
         * entity. A null entry gives an empty string, which hides the label.
         */
        private String getClientTypeName(ClientInfo clientInfo) {
            if (clientInfo != null) {
                if (clientInfo.isLegalEntity()) {
                    return OrderStatisticsView.this.getResources().getString(R.string.activity_balance_item_client_type_entity);
                }
                if (clientInfo.isFamily()) {
                    return OrderStatisticsView.this.getResources().getString(R.string.nav_item_favorites_family_msg);
                }
                return OrderStatisticsView.this.getResources().getString(R.string.activity_balance_item_client_type_individual);
            }
            return "";
        }

        /**
         * Resolves the client id from the history item's details or, with no history item, from
         * the current order. Missing details, no order or an id of zero or below gives null.
         * Unlike getClientTypeLabel, the history path also goes through the provider list.
         */
        private ClientInfo findCurrentClientInfo() {
            int clientId;

            if (OrderStatisticsView.this.historyItem != null) {
                HistoryItemDetails historyItemDetails = OrderStatisticsView.this.historyItem.getHistoryItemDetails();
                if (historyItemDetails == null) {
                    return null;
                }
                clientId = historyItemDetails.getClientId();
                if (clientId <= 0) {
                    return null;
                }
            } else {
                Order currentOrder = OrderManager.getInstance().getCurrentOrder();
                if (currentOrder == null) {
                    return null;
                }
                clientId = currentOrder.getClientId();
                if (clientId <= 0) {
                    return null;
                }
            }
            return findClientInfo(ClientInfoProvider.getInstance().getClientInfoList(), clientId);
        }

        /**
         * Looks up the label string resource, then fills row one through setFirstLine.
         */
        private void setFirstLineFromResource(int labelResId, String value) {
            setFirstLine(OrderStatisticsView.this.getResources().getString(labelResId), value);
        }

        private void setFirstLine(String label, String value) {
            setPairText(OrderStatisticsView.this.firstLineText, OrderStatisticsView.this.firstLineValue, label, value);
        }

        private void setFifthLine(String label, String value) {
            setPairText(OrderStatisticsView.this.fifthLineText, OrderStatisticsView.this.fifthLineValue, label, value);
        }

        private void setFourthLine(String label, String value) {
            setPairText(OrderStatisticsView.this.fourthLineText, OrderStatisticsView.this.fourthLineValue, label, value);
        }

        /**
         * Bonus-layout group that spreads the client type, the pay-system label and the amount
         * over three separate views. Each view is hidden when its text is empty. The regular
         * values of rows two and three are hidden because the amount goes into the extra view
         * instead. For example, a Google Pay card amount of 300 puts the client type in row two's
         * label, "Google Pay:" in row three's label and the formatted 300 between them.
         */
        private void setSecondLineGroup(TextView clientTypeView, TextView paySystemView, TextView amountView, String clientType, String paySystem, String amount) {
            clientTypeView.setVisibility(TextUtils.isEmpty(clientType) ? GONE : VISIBLE);
            paySystemView.setVisibility(TextUtils.isEmpty(paySystem) ? GONE : VISIBLE);
            amountView.setVisibility(TextUtils.isEmpty(amount) ? GONE : VISIBLE);
            clientTypeView.setText(clientType);
            paySystemView.setText(paySystem);
            amountView.setText(amount);
            OrderStatisticsView.this.secondLineValue.setVisibility(GONE);
            OrderStatisticsView.this.thirdLineValue.setVisibility(GONE);
        }

        /**
         * Payment-layout group. The passed views receive the texts; callers pass row one's label,
         * row two's label and the amount view between those rows. The regular values of rows one
         * and two are hidden. A zero commission also hides row three, while a positive one leaves
         * row three for the commission line written next.
         */
        private void setSecondLineGroupWithAmount(TextView clientTypeView, TextView paySystemView, TextView amountView, String clientType, String paySystem, String amount, double commissionAmount) {
            clientTypeView.setVisibility(TextUtils.isEmpty(clientType) ? GONE : VISIBLE);
            paySystemView.setVisibility(TextUtils.isEmpty(paySystem) ? GONE : VISIBLE);
            amountView.setVisibility(TextUtils.isEmpty(amount) ? GONE : VISIBLE);
            clientTypeView.setText(clientType);
            paySystemView.setText(paySystem);
            amountView.setText(amount);
            if (commissionAmount == 0.0d) {
                OrderStatisticsView.this.thirdLineText.setVisibility(GONE);
            }
            OrderStatisticsView.this.firstLineValue.setVisibility(GONE);
            OrderStatisticsView.this.secondLineValue.setVisibility(GONE);
            if (commissionAmount == 0.0d) {
                OrderStatisticsView.this.thirdLineValue.setVisibility(GONE);
            }
        }

        /**
         * Writes both texts of a row without touching its visibility; callers set visibility
         * separately.
         */
        private void setPairText(TextView labelView, TextView valueView, String label, String value) {
            labelView.setText(label);
            valueView.setText(value);
        }

        /**
         * Bonuses go into row five. Row one stays VISIBLE but with zero height, acting as a
         * collapsed spacer. A card payment uses setSecondLineGroup on rows two and three.
         * Otherwise rows two and three show cash and cashless amounts: both when both are
         * positive, one when only one is, and row two empty when neither is. Row four shows a
         * positive card commission and is hidden in every other case.
         */
        private void showBonusLayout(InvoiceParams invoiceParams) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            // The string returned by getPaymentKey is used as the format pattern, with the bonus
            // amount as its single Double argument.
            setFifthLine(OrderStatisticsView.this.getResources().getString(R.string.order_statistics_bonuses), String.format(paymentManager.getPaymentKey(), Double.valueOf(invoiceParams.bonusAmount)));
            OrderStatisticsView.this.firstLineText.setVisibility(VISIBLE);
            OrderStatisticsView.this.firstLineValue.setVisibility(VISIBLE);
            // A height of zero keeps row one in the layout while taking no space.
            // showPaymentLayout restores the height to normal_margin.
            OrderStatisticsView.this.firstLineValue.setHeight(0);
            OrderStatisticsView.this.firstLineText.setHeight(0);
            OrderStatisticsView.this.fifthLineText.setVisibility(VISIBLE);
            OrderStatisticsView.this.fifthLineValue.setVisibility(VISIBLE);
            if (invoiceParams.cardAmount > 0.0d) {
                OrderStatisticsView.this.thirdLineText.setVisibility(VISIBLE);
                OrderStatisticsView.this.paymentLine12Value.setVisibility(GONE);
                OrderStatisticsView.this.paymentLine23Value.setVisibility(VISIBLE);
                setSecondLineGroup(OrderStatisticsView.this.secondLineText, OrderStatisticsView.this.thirdLineText, OrderStatisticsView.this.paymentLine23Value, getClientTypeLabel(), getPaySystemLabel(invoiceParams), paymentManager.formatPrice(invoiceParams.cardAmount));
                // With a positive commission, row four is shown with a small top margin, and the
                // early return skips the tail below that would hide it again.
                if (invoiceParams.commissionAmount > 0.0d) {
                    OrderStatisticsView.this.fourthLineText.setVisibility(VISIBLE);
                    OrderStatisticsView.this.fourthLineValue.setVisibility(VISIBLE);
                    setFourthLine(OrderStatisticsView.this.getResources().getString(R.string.order_statistics_card_commission), paymentManager.formatPrice(invoiceParams.commissionAmount));
                    setTopMargin(OrderStatisticsView.this.fourthLineText, (int) OrderStatisticsView.this.getResources().getDimension(R.dimen.smallest_margin));
                    return;
                }
            }
            else {
                double cashSum = invoiceParams.cashAmount;
                // Both cash and cashless are positive: cash goes on row two and the name-labelled
                // cashless amount on row three, so row three stays filled here.
                if (cashSum > 0.0d && invoiceParams.cashlessAmount > 0.0d) {
                    setSecondLineFromResource(R.string.order_statistics_cash, paymentManager.formatPrice(cashSum));
                    setThirdLine(OrderStatisticsView.this.formatPaymentLabel(invoiceParams.paymentName), paymentManager.formatPrice(invoiceParams.cashlessAmount));
                }
                else {
                    // Only one method or none: cashless with its name label, or cash labelled as
                    // QR when the pay system is QR, or an empty row two.
                    if (invoiceParams.cashlessAmount > 0.0d) {
                        setSecondLine(OrderStatisticsView.this.formatPaymentLabel(invoiceParams.paymentName), paymentManager.formatPrice(invoiceParams.cashlessAmount));
                        OrderStatisticsView.this.paymentLine12Value.setVisibility(GONE);
                    }
                    else if (cashSum > 0.0d) {
                        if (invoiceParams.paySystem == OrdersHistoryItem.PaySystem.QR)
                            setSecondLineFromResource(R.string.select_payment_options_qr, paymentManager.formatPrice(cashSum));
                        else
                            setSecondLineFromResource(R.string.order_statistics_cash, paymentManager.formatPrice(cashSum));
                    }
                    else {
                        setSecondLine(null, null);
                        setRowVisibility(OrderStatisticsView.this.thirdLineText, OrderStatisticsView.this.thirdLineValue, INVISIBLE);
                    }
                    // In these single-method and empty cases, row three and the lower extra amount
                    // are cleared and row three is collapsed, since only the mixed case above uses
                    // them.
                    OrderStatisticsView.this.thirdLineText.setText((CharSequence) null);
                    OrderStatisticsView.this.thirdLineValue.setText((CharSequence) null);
                    OrderStatisticsView.this.thirdLineText.setVisibility(GONE);
                    OrderStatisticsView.this.thirdLineValue.setVisibility(GONE);
                    OrderStatisticsView.this.paymentLine23Value.setText((CharSequence) null);
                }
                OrderStatisticsView.this.fourthLineText.setText((CharSequence) null);
                OrderStatisticsView.this.fourthLineValue.setText((CharSequence) null);
            }
            // Reached by every path except a card payment with a positive commission. The row-four
            // margin is reset so that the next render starts from zero.
            OrderStatisticsView.this.fourthLineText.setVisibility(GONE);
            OrderStatisticsView.this.fourthLineValue.setVisibility(GONE);
            setTopMargin(OrderStatisticsView.this.fourthLineText, 0);
        }

        /**
         * First undoes what a previous bonus render may have left: it resets row two's margin,
         * hides and clears row five, empties both extra amounts, restores row one's height and
         * animates row one in. It then fills rows by case: card with optional commission, cash
         * plus cashless, cashless alone, or cash alone. If every amount is zero, no row is filled
         * after the reset.
         */
        private void showPaymentLayout(InvoiceParams invoiceParams) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            setTopMargin(OrderStatisticsView.this.secondLineText, 0);
            OrderStatisticsView.this.fifthLineText.setVisibility(GONE);
            OrderStatisticsView.this.fifthLineValue.setVisibility(GONE);
            OrderStatisticsView.this.fifthLineText.setText((CharSequence) null);
            OrderStatisticsView.this.fifthLineValue.setText((CharSequence) null);
            OrderStatisticsView.this.paymentLine12Value.setText((CharSequence) null);
            OrderStatisticsView.this.paymentLine23Value.setText((CharSequence) null);
            OrderStatisticsView.this.firstLineText.setHeight((int) OrderStatisticsView.this.getResources().getDimension(R.dimen.normal_margin));
            OrderStatisticsView.this.firstLineValue.setHeight((int) OrderStatisticsView.this.getResources().getDimension(R.dimen.normal_margin));
            AnimationUtils.animateIn(OrderStatisticsView.this.firstLineText);
            ClientInfo currentClientInfo;

            // Card payment: client type, pay-system label and card amount via the group setter.
            // The commission then takes row three when it is positive.
            if (invoiceParams.cardAmount > 0.0d) {
                setSecondLineGroupWithAmount(OrderStatisticsView.this.firstLineText, OrderStatisticsView.this.secondLineText, OrderStatisticsView.this.paymentLine12Value, getClientTypeLabel(), getPaySystemLabel(invoiceParams), paymentManager.formatPrice(invoiceParams.cardAmount), invoiceParams.commissionAmount);

                if (invoiceParams.commissionAmount > 0.0d) {
                    setThirdLineFromResource(R.string.order_statistics_card_commission, paymentManager.formatPrice(invoiceParams.commissionAmount));
                }
            }
            else {
                double cashSum = invoiceParams.cashAmount;

                int cashResourceId = R.string.order_statistics_cash;

                // Cash and cashless are both positive: row one shows cash and row two shows the
                // name-labelled cashless amount. formatSum is used when the tariff flag is on and
                // formatPrice otherwise.
                if (cashSum > 0.0d && invoiceParams.cashlessAmount > 0.0d) {
                    if (OrderManager.getInstance().isTariffEnabled()) {
                        String formattedSum = paymentManager.formatSum(invoiceParams.cashAmount);
                        setFirstLine(OrderStatisticsView.this.getResources().getString(R.string.order_statistics_cash), formattedSum);
                        setSecondLine(OrderStatisticsView.this.formatPaymentLabel(invoiceParams.paymentName), paymentManager.formatSum(invoiceParams.cashlessAmount));
                    }
                    else {
                        setFirstLineFromResource(R.string.order_statistics_cash, paymentManager.formatPrice(invoiceParams.cashAmount));
                        setSecondLine(OrderStatisticsView.this.formatPaymentLabel(invoiceParams.paymentName), paymentManager.formatPrice(invoiceParams.cashlessAmount));
                    }
                }
                else if (invoiceParams.cashlessAmount > 0.0d) {
                    // Cashless only. A known client gets the group layout, with the client type
                    // name, the raw payment name (no colon added) and the amount. An unknown
                    // client gets a single row one with the formatted label. For example, 500
                    // cashless for an entity client shows the entity string, the name and the
                    // formatted 500.
                    currentClientInfo = findCurrentClientInfo();
                    if (currentClientInfo != null) {
                        String formattedPrice = OrderManager.getInstance().isTariffEnabled() ? paymentManager.formatSum(invoiceParams.cashlessAmount) : paymentManager.formatPrice(invoiceParams.cashlessAmount);
                        setSecondLineGroupWithAmount(OrderStatisticsView.this.firstLineText, OrderStatisticsView.this.secondLineText, OrderStatisticsView.this.paymentLine12Value, getClientTypeName(currentClientInfo), invoiceParams.paymentName, formattedPrice, invoiceParams.commissionAmount);
                    }
                    else if (OrderManager.getInstance().isTariffEnabled()) {
                        String formattedSum2 = paymentManager.formatSum(invoiceParams.cashlessAmount);
                        setFirstLine(OrderStatisticsView.this.formatPaymentLabel(invoiceParams.paymentName), formattedSum2);
                    }
                    else {
                        setFirstLine(OrderStatisticsView.this.formatPaymentLabel(invoiceParams.paymentName), paymentManager.formatPrice(invoiceParams.cashlessAmount));
                    }
                } else {
                    // Neither card nor cashless. The row-one/two extra amount is hidden. If cash
                    // is positive, row two is kept INVISIBLE so that it still takes up space, and
                    // row three is removed.
                    OrderStatisticsView.this.paymentLine12Value.setVisibility(GONE);
                    if (invoiceParams.cashAmount > 0.0d) {
                        // For example, a QR payment of 200 in cash is labelled with the QR string;
                        // any other cash payment gets the cash label.
                        setFirstLineFromResource((invoiceParams.paySystem == OrdersHistoryItem.PaySystem.QR) ? R.string.select_payment_options_qr : cashResourceId, paymentManager.formatPrice(invoiceParams.cashAmount));
                        setRowVisibility(OrderStatisticsView.this.secondLineText, OrderStatisticsView.this.secondLineValue, INVISIBLE);
                        setRowVisibility(OrderStatisticsView.this.thirdLineText, OrderStatisticsView.this.thirdLineValue, GONE);
                    }
                }
            }
        }

        /**
         * Looks up the label string resource, then fills row two through setSecondLine.
         */
        private void setSecondLineFromResource(int labelResId, String value) {
            setSecondLine(OrderStatisticsView.this.getResources().getString(labelResId), value);
        }

        private void setSecondLine(String label, String value) {
            setPairText(OrderStatisticsView.this.secondLineText, OrderStatisticsView.this.secondLineValue, label, value);
        }

        /**
         * Looks up the label string resource, then fills row three through setThirdLine.
         */
        private void setThirdLineFromResource(int labelResId, String value) {
            setThirdLine(OrderStatisticsView.this.getResources().getString(labelResId), value);
        }

        private void setThirdLine(String label, String value) {
            setPairText(OrderStatisticsView.this.thirdLineText, OrderStatisticsView.this.thirdLineValue, label, value);
        }

        /**
         * Called by showInvoiceDetails after it has made the first three rows visible. A null
         * argument is ignored.
         */
        void showInvoice(InvoiceParams invoiceParams) {
            if (invoiceParams != null) {
                // Payments that include bonuses use their own line arrangement
                if (invoiceParams.bonusAmount > 0.0d) {
                    showBonusLayout(invoiceParams);
                }
                else {
                    showPaymentLayout(invoiceParams);
                }
            }
        }
    }

    /**
     * Re-renders the whole card for the current mode. "payment" and "completion" differ only in
     * the title string. History mode hides the title and uses secondary text sizes, and it fills
     * the header only once the item exists and its details have loaded, formatting the total cost
     * by the tariff flag. Any other mode shows the live header figures and hides the first three
     * rows without rendering an invoice.
     */
    @Override
    public void onContentReady() {
        OrderManager orderManager = OrderManager.getInstance();

        switch (this.displayType) {
            case "payment":
                this.title.setVisibility(VISIBLE);
                this.title.setText(R.string.finish_order_payment_options_title);
                setTextSizes(false);
                this.setStatisticsTexts(orderManager.getFormattedDuration(), orderManager.getOrderPriceText(), this.getAmountString());
                showInvoiceDetails();
                break;
            case "completion":
                this.title.setVisibility(VISIBLE);
                this.title.setText(R.string.order_state_finished_desc);
                setTextSizes(false);
                this.setStatisticsTexts(orderManager.getFormattedDuration(), orderManager.getOrderPriceText(), this.getAmountString());
                showInvoiceDetails();
                break;
            case "history":
                this.title.setVisibility(GONE);
                this.title.setText((CharSequence) null);
                setTextSizes(true);
                // Without a loaded item, the render stops here, leaving header texts from any
                // earlier render in place; only the background is updated afterwards.
                if (historyItem == null || !historyItem.isDetailsLoaded()) {
                    break;
                }
                HistoryPaymentOptions paymentOptions = this.historyItem.getPaymentOptions();
                if (paymentOptions != null) {
                    PaymentManager paymentManager = PaymentManager.getInstance();
                    double totalCost = paymentOptions.getTotalCost();
                    if (OrderManager.getInstance().isTariffEnabled()) {
                        String formatSum = PaymentManager.getInstance().formatSum(totalCost);
                        setStatisticsTexts(paymentOptions.getTimeText(), paymentOptions.getDistanceText(), formatSum);
                        this.showInvoiceDetails();
                    }
                    else {
                        String formatPrice = paymentManager.formatPrice(totalCost);
                        setStatisticsTexts(paymentOptions.getTimeText(), paymentOptions.getDistanceText(), formatPrice);
                        this.showInvoiceDetails();
                    }
                }
                break;
            default:
                this.setStatisticsTexts(orderManager.getFormattedDuration(), orderManager.getOrderPriceText(), this.getAmountString());
                this.hideLineRows();
                break;
        }
        // Runs after the rows are laid out because the history padding depends on row three's
        // final visibility and text.
        this.updateBackground();
    }

    /**
     * Only stores the mode and does not re-render. Call onContentReady or setCurrentHistoryItem
     * afterwards for the change to show.
     */
    public void setCurrentDisplayType(String displayType) {
        this.displayType = displayType;
    }

    /**
     * Stores the item and re-renders at once with the current mode. Passing null makes the
     * renderer's client lookups fall back to the current order.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem ordersHistoryItem) {
        this.historyItem = ordersHistoryItem;
        onContentReady();
    }

    /**
     * Mutable holder for one payment split. The constructor takes bonus, cash, cashless, card and
     * commission in that order, which differs from the field order, so positional calls must
     * follow the constructor. The renderer treats an amount as present only when it is greater
     * than zero.
     */
    public static class InvoiceParams {

        public double bonusAmount;
        public double cardAmount;
        public double cashAmount;
        public double cashlessAmount;
        public double commissionAmount;
        /**
         * Label source for cashless amounts: the client name for history items and the client
         * phone for live orders.
         */
        public String paymentName;
        public OrdersHistoryItem.PaySystem paySystem;

        public InvoiceParams(
                double bonusAmount,
                double cashAmount,
                double cashlessAmount,
                double cardAmount,
                double commissionAmount,
                String paymentName,
                OrdersHistoryItem.PaySystem paySystem
        ) {
            this.bonusAmount = bonusAmount;
            this.cashAmount = cashAmount;
            this.cashlessAmount = cashlessAmount;
            this.cardAmount = cardAmount;
            this.commissionAmount = commissionAmount;
            this.paymentName = paymentName;
            this.paySystem = paySystem;
        }

    }

}
