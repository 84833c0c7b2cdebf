/*
 * A custom overscroll view that inflates an order summary layout and fills it with the trip cost,
 * the split between payment methods, card commission, bonus, trip duration and distance, all read
 * from the order and payment singletons. Construction inflates the layout, binds the child views,
 * sets visibility from the multi-order flag, registers a one-shot layout listener and then binds
 * the data. onContentReady binds the same data again. Payment figures come from options passed to
 * setLastLoadedPaymentOptions when there are any, and otherwise from the payment manager. The
 * detail panel height and the draggable container top are measured after the first layout and
 * exposed with a collapsed flag to callers that animate the panel.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import clientinfo.ClientInfoProvider;

import app.payment.PaymentManager;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

import app.order.OrderManager;

import app.order2.Order;

import vtm.VtmGroupProvider;

import session.AppSession;

import logging.ErrorReporter;

public class NewOrderStatisticsView extends BaseOverScrollView {
    /**
     * Read once when the view is constructed. When multi-order is disabled, every payment, time
     * and distance view is hidden and the root turns white. Later changes to the flag have no
     * effect on this instance.
     */
    private final boolean paymentHidden = !OrderManager.getInstance().isMultiOrderEnabled();
    private OrderStatisticsListener listener;
    private View rootView;
    private ConstraintLayout detailContainer;
    private FrameLayout draggableContainer;
    private TextView paymentNameLabel;
    private TextView commissionLabel;
    private TextView commissionValue;
    private TextView costView;
    private TextView fullCostView;
    private TextView paymentTypeLabel;
    private TextView paymentTypeValue;
    private TextView paymentLine2Label;
    private TextView paymentLine2Value;
    private TextView totalCostLabel;
    private TextView totalCostValue;
    private TextView bonusLabel;
    private TextView bonusValue;
    private TextView timeLabel;
    private TextView timeValue;
    private TextView distLabel;
    private TextView distValue;
    private TextView titleView;
    private ImageView infoIcon;
    private ImageView primaryIcon;
    private ImageView secondaryIcon;
    /**
     * Set to true in setupViews and otherwise changed only through setCollapsed. Nothing in this
     * class reads it except isCollapsed.
     */
    private boolean collapsed;
    /**
     * Measured height of the detail container, taken after the first global layout. It stays 0
     * until that layout has happened.
     */
    private int maxSize;
    /**
     * Top of the draggable container in parent coordinates, captured in the same one-shot layout
     * pass as maxSize.
     */
    private int draggableTop;
    /**
     * When this is non-null, tapping the info icon opens order history for this item instead of
     * asking the listener to go back.
     */
    private OrdersHistoryItem currentHistoryItem;
    /**
     * When set, this overrides the payment manager's options for every figure and icon in this
     * view.
     */
    private PaymentOptions lastLoadedPaymentOptions;

    /**
     * Returns an empty string for a null client. Entity is checked before family, so a client that
     * reports both gets the entity label. Every other client gets the individual label.
     */
    private String clientTypeName(ClientInfo info) {
        if (info == null) {
            return "";
        }

        if (info.isEntity()) {
            return getResources().getString(R.string.activity_balance_item_client_type_entity);
        } else if (info.isFamily()) {
            return getResources().getString(R.string.nav_item_favorites_family_msg);
        } else {
            return getResources().getString(R.string.activity_balance_item_client_type_individual);
        }
    }

    /**
     * A zero id returns null without a resource lookup. A missing resource is reported and null is
     * returned, so the caller's image view is cleared instead of the view crashing.
     */
    private Drawable loadDrawable(@DrawableRes int imageId) {
        try {
            return imageId != 0 ? ResourcesCompat.getDrawable(getContext().getResources(), imageId, null) : null;
        } catch (Resources.NotFoundException error) {
            ErrorReporter.getInstance().report(error);
            return null;
        }
    }

    /**
     * Searches the payment manager's full card list and matches card ids without regard to case.
     * The first match wins. A null or empty key, or an empty or null list, gives null.
     */
    private BankCard findCardByName(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        List<BankCard> cards = PaymentManager.getInstance().getCardsList();
        if (cards == null || cards.isEmpty()) {
            return null;
        }

        for (BankCard card : cards) {
            if (card != null && card.getCardId().equalsIgnoreCase(key)) {
                return card;
            }
        }
        return null;
    }

    /**
     * Same lookup as findCardByName, but over the cards the payment manager returns for this
     * client's token. A null client gives null.
     */
    private BankCard findClientCardByName(String key, ClientInfo info) {
        if (key == null || key.isEmpty() || info == null) {
            return null;
        }

        List<BankCard> cards = PaymentManager.getInstance().getCardsForClient(info.getToken());
        if (cards == null || cards.isEmpty()) {
            return null;
        }

        for (BankCard card : cards) {
            if (card != null && card.getCardId().equalsIgnoreCase(key)) {
                return card;
            }
        }
        return null;
    }

    /**
     * The tariff flag picks between the manager's sum formatting and its price formatting. Every
     * cost string in this view goes through here.
     */
    private String formatCost(double cost) {
        if (OrderManager.getInstance().isTariffEnabled()) {
            return PaymentManager.getInstance().formatSum(cost);
        } else {
            return PaymentManager.getInstance().formatPrice(cost);
        }
    }

    /**
     * Constructor used for XML inflation. All setup happens in init, after the base class is
     * constructed.
     */
    public NewOrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * bindViews must run first because every later step reads the bound fields. applyVisibility
     * runs before setupViews so that bindData can then override the visibility of the icons and
     * the struck-through cost. The layout listener is registered before the first layout so that
     * it catches it.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_new_statistics, this, true);

        bindViews();
        applyVisibility();
        addLayoutListener();
        setupViews();
        bindClickListeners();
    }

    private void bindViews() {
        rootView = findViewById(R.id.statistics_root);
        titleView = findViewById(R.id.statistics_title);
        infoIcon = findViewById(R.id.statistics_info);
        primaryIcon = findViewById(R.id.statistics_icon);
        secondaryIcon = findViewById(R.id.statistics_icon_2);
        costView = findViewById(R.id.statistics_cost);
        fullCostView = findViewById(R.id.statistics_full_cost);
        // Adds strike-through to the existing paint flags. This view shows the pre-bonus cost when
        // a bonus applies.
        fullCostView.setPaintFlags(fullCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        detailContainer = findViewById(R.id.statistics_detail_container);
        totalCostLabel = findViewById(R.id.statistics_total_cost_lable);
        totalCostValue = findViewById(R.id.statistics_total_cost_value);
        bonusLabel = findViewById(R.id.statistics_bonus_cost_lable);
        bonusValue = findViewById(R.id.statistics_bonus_cost_value);
        paymentTypeLabel = findViewById(R.id.statistics_payment_type_lable);
        paymentTypeValue = findViewById(R.id.statistics_payment_type_value);
        paymentLine2Label = findViewById(R.id.statistics_payment_type_2_line_lable);
        // The second payment line and the subtitle start hidden. bindPayments reveals them when
        // the split needs them.
        paymentLine2Label.setVisibility(GONE);
        paymentLine2Value = findViewById(R.id.statistics_payment_type_2_line_value);
        paymentLine2Value.setVisibility(GONE);
        paymentNameLabel = findViewById(R.id.statistics_payment_type_name_lable);
        paymentNameLabel.setVisibility(GONE);
        timeLabel = findViewById(R.id.statistics_time_lable);
        timeValue = findViewById(R.id.statistics_time_value);
        distLabel = findViewById(R.id.statistics_dist_lable);
        distValue = findViewById(R.id.statistics_dist_value);
        draggableContainer = findViewById(R.id.statistics_draggable_container);
        commissionLabel = findViewById(R.id.statistics_payment_comm_lable);
        commissionValue = findViewById(R.id.statistics_comm_value);
    }

    /**
     * True only when payment options exist and the bonus amount is positive.
     */
    private boolean hasBonus() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            return paymentOptions.getBonusAmount() > 0;
        }
        return false;
    }

    /**
     * True only when there is a current order and the payment manager reports the client as
     * pending for that order id. This chooses which icon slot shows the payment image and which
     * label getCardTitle returns.
     */
    private boolean hasGooglePay() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            return PaymentManager.getInstance().isClientPending(order.getOrderId());
        }
        return false;
    }

    /**
     * Needs both the QR flag and a positive card sum, so a QR flag with a zero card sum counts as
     * non-QR everywhere this is used.
     */
    private boolean isQrPayment() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            return paymentOptions.isQrPayment() && paymentOptions.getCardSum() > 0;
        }
        return false;
    }

    /**
     * Without a listener nothing happens, even when a history item is set. With a history item,
     * the item is stored in the session before the history activity starts, and the activity is
     * started with a true flag. Otherwise the listener is asked to go back.
     */
    private void onInfoClick(View view) {
        if (listener != null) {
            if (currentHistoryItem != null) {
                AppSession.getInstance().setSelectedHistoryItem(currentHistoryItem);
                OrdersHistoryActivity.start(getContext(), currentHistoryItem != null, null);
            } else {
                listener.onBackRequested();
            }
        }
    }

    /**
     * Fills the main payment row. In hidden mode only the subtitle is cleared and hidden. An empty
     * title makes the label INVISIBLE, so it keeps its space, while the value is still shown. An
     * empty subtitle makes it GONE, and bindTime later reads that visibility to choose a margin.
     */
    private void showPaymentRow(String paymentTitle, String subtitle, double sum) {
        if (paymentHidden) {
            paymentNameLabel.setText(null);
            paymentNameLabel.setVisibility(GONE);
            return;
        }

        if (!TextUtils.isEmpty(paymentTitle)) {
            paymentTypeLabel.setText(paymentTitle);
            paymentTypeLabel.setVisibility(VISIBLE);
        } else {
            paymentTypeLabel.setText(null);
            paymentTypeLabel.setVisibility(INVISIBLE);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            paymentNameLabel.setText(subtitle);
            paymentNameLabel.setVisibility(VISIBLE);
        } else {
            paymentNameLabel.setText(null);
            paymentNameLabel.setVisibility(GONE);
        }

        paymentTypeValue.setText(formatCost(sum));
        paymentTypeValue.setVisibility(VISIBLE);
    }

    /**
     * Shows the main label and value when the label is non-null or the sum is nonzero. A call with
     * null and 0 hides both, as does hidden mode.
     */
    private void showCardRow(String label, double sum) {
        int mode;
        if (!paymentHidden && (label != null || sum != 0)) {
            paymentTypeLabel.setText(label);
            paymentTypeValue.setText(formatCost(sum));
            mode = VISIBLE;
        } else {
            mode = GONE;
        }
        paymentTypeLabel.setVisibility(mode);
        paymentTypeValue.setVisibility(mode);
    }

    /**
     * Same rule as showCardRow, but for the second payment line, which holds the secondary method
     * in a split payment.
     */
    private void showCashRow(String label, double sum) {
        int mode;
        if (!paymentHidden && (label != null || sum != 0)) {
            paymentLine2Label.setText(label);
            paymentLine2Value.setText(formatCost(sum));
            mode = VISIBLE;
        } else {
            mode = GONE;
        }
        paymentLine2Label.setVisibility(mode);
        paymentLine2Value.setVisibility(mode);
    }

    /**
     * Hides or shows every payment, time and distance view together according to the flag. The
     * subtitle is made visible here when not hidden, although bindViews hid it. bindPayments
     * resets it whenever payment options exist. The commission views and the second payment line
     * are not touched here.
     */
    private void applyVisibility() {
        primaryIcon.setVisibility(paymentHidden ? GONE : VISIBLE);
        secondaryIcon.setVisibility(paymentHidden ? GONE : VISIBLE);
        costView.setVisibility(paymentHidden ? GONE : VISIBLE);
        fullCostView.setVisibility(paymentHidden ? GONE : VISIBLE);
        detailContainer.setVisibility(paymentHidden ? GONE : VISIBLE);
        totalCostLabel.setVisibility(paymentHidden ? GONE : VISIBLE);
        totalCostValue.setVisibility(paymentHidden ? GONE : VISIBLE);
        bonusLabel.setVisibility(paymentHidden ? GONE : VISIBLE);
        bonusValue.setVisibility(paymentHidden ? GONE : VISIBLE);
        paymentTypeLabel.setVisibility(paymentHidden ? GONE : VISIBLE);
        paymentTypeValue.setVisibility(paymentHidden ? GONE : VISIBLE);
        paymentNameLabel.setVisibility(paymentHidden ? GONE : VISIBLE);
        timeLabel.setVisibility(paymentHidden ? GONE : VISIBLE);
        timeValue.setVisibility(paymentHidden ? GONE : VISIBLE);
        distLabel.setVisibility(paymentHidden ? GONE : VISIBLE);
        distValue.setVisibility(paymentHidden ? GONE : VISIBLE);
        draggableContainer.setVisibility(paymentHidden ? GONE : VISIBLE);

        // Only hidden mode changes the background. Otherwise the layout's own background stays.
        if (paymentHidden) {
            rootView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        }
    }

    /**
     * The bonus amount is formatted with a pattern supplied by the payment manager's
     * getPaymentKey. With no options or a bonus of zero or less, both views are cleared and
     * hidden.
     */
    private void bindBonus() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = getPaymentOptions();
        int mode;
        if (paymentOptions != null && paymentOptions.getBonusAmount() > 0) {
            bonusLabel.setText(R.string.select_payment_options_bonus);
            bonusValue.setText(String.format(paymentManager.getPaymentKey(), paymentOptions.getBonusAmount()));
            mode = VISIBLE;
        } else {
            bonusLabel.setText(null);
            bonusValue.setText(null);
            mode = GONE;
        }
        bonusLabel.setVisibility(mode);
        bonusValue.setVisibility(mode);
    }

    /**
     * Works the same way as bindBonus, but for card commission, formatted with the pattern
     * returned by getPaymentCurrency.
     */
    private void bindCommission() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = getPaymentOptions();
        int mode;
        if (paymentOptions != null && paymentOptions.getCardCommissionValue() > 0) {
            commissionLabel.setText(R.string.order_statistics_card_commission);
            commissionValue.setText(String.format(paymentManager.getPaymentCurrency(), paymentOptions.getCardCommissionValue()));
            mode = VISIBLE;
        } else {
            commissionLabel.setText(null);
            commissionValue.setText(null);
            mode = GONE;
        }
        commissionLabel.setVisibility(mode);
        commissionValue.setVisibility(mode);
    }

    /**
     * Chooses the main row by priority: cashless, then cash, then card. A second line then shows
     * cash under cashless or card, and shows the card title under cash. Example: cash 300, card
     * 200, cashless 0 puts title and subtitle with 300 on the main row and the card title with 200
     * on the second line. With null options nothing is changed.
     */
    private void bindPayments() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            final double sumCash = paymentOptions.getCashSum();
            final double sumCashless = paymentOptions.getCashlessSum();
            final double sumCard = paymentOptions.getCardSum();
            // Resets the second line first so that a value left from an earlier bind disappears
            // when the new split has no secondary method.
            showCashRow(null, 0);
            if (sumCashless > 0) {
                showPaymentRow(getTitle(), getSubtitle(), sumCashless);
                if (sumCash > 0) {
                    showCashRow(
                            getResources().getString(R.string.statistics_cash_text),
                            sumCash
                    );
                }
            } else if (sumCash > 0) {
                showPaymentRow(getTitle(), getSubtitle(), sumCash);
                if (sumCashless > 0) {
                    showCashRow(
                            clientTypeName(getClientInfoFromOrder()),
                            sumCashless
                    );
                } else if (sumCard > 0) {
                    showCashRow(
                            getCardTitle(),
                            sumCard
                    );
                }
            } else if (sumCard > 0) {
                showPaymentRow(getTitle(), getSubtitle(), sumCard);
                if (sumCash > 0) {
                    showCashRow(
                            getResources().getString(R.string.statistics_cash_text),
                            sumCash
                    );
                }
            } else {
                // All sums are zero or negative, so the main row and the subtitle are both hidden.
                showCardRow(null, 0);
                paymentNameLabel.setVisibility(GONE);
            }
        }
    }

    private void bindClickListeners() {
        // A method reference to onInfoClick, so each tap goes through that method's listener and
        // history checks.
        infoIcon.setOnClickListener(this::onInfoClick);
    }

    /**
     * Applies the library animation setup to the detail container, starts collapsed and binds data
     * straight away, so the view shows content even before onContentReady.
     */
    private void setupViews() {
        AnimationUtils.applyAnimation(detailContainer);
        collapsed = true;

        bindData();
        bindAll();
    }

    /**
     * The total here comes from getTripCost, so it includes card commission. Example: total 500
     * and commission 25 show as the formatted 525.
     */
    private void bindTotalCost() {
        totalCostLabel.setText(R.string.statistics_total_cost_text);
        totalCostValue.setText(getTripCost());
    }

    /**
     * The distance value is whatever getOrderPriceText on the order manager returns.
     */
    private void bindDistance() {
        distLabel.setText(R.string.statistics_dist_text);
        distValue.setText(OrderManager.getInstance().getOrderPriceText());
    }

    /**
     * Depends on the subtitle's visibility, so it must run after bindPayments, which is the order
     * bindAll keeps. A visible subtitle gives the medium top margin, and otherwise the octa_2
     * margin is used. Both time views request layout so that the new margin takes effect.
     */
    private void bindTime() {
        MarginLayoutParams params = (MarginLayoutParams) timeLabel.getLayoutParams();
        boolean hasCards = paymentNameLabel.getVisibility() == VISIBLE;
        if (params != null) {
            int marginRes;
            if (hasCards) {
                marginRes = R.dimen.medium_margin;
            } else {
                marginRes = R.dimen.octa_2_margin;
            }

            params.topMargin = (int) getResources().getDimension(marginRes);
            timeLabel.setLayoutParams(params);
            timeLabel.requestLayout();
            timeValue.requestLayout();

            timeLabel.setText(R.string.requirements_views_pre_order_time);
            timeValue.setText(OrderManager.getInstance().getFormattedDuration());
        } else {
            timeLabel.setText(R.string.requirements_views_pre_order_time);
            timeValue.setText(OrderManager.getInstance().getFormattedDuration());
        }
    }

    /**
     * bindPayments has to come before bindTime because the time margin is chosen from the subtitle
     * visibility it sets.
     */
    private void bindAll() {
        bindTotalCost();
        bindPayments();
        bindCommission();
        bindBonus();
        bindTime();
        bindDistance();
    }

    /**
     * Sets the header and, unless hidden, the cost and icon. With a bonus, the main cost is
     * getWithBonusCost and the struck-through cost is the trip cost with commission. Without a
     * bonus, the main cost ends as getTotalOrderCost, because the second setText replaces the
     * first.
     */
    private void bindData() {
        infoIcon.setImageResource(R.drawable.tariff_info_selector);
        titleView.setText(R.string.statistics_title_text);

        if (!paymentHidden) {
            String totalCost = getWithBonusCost();

            String oldCost = getTripCost();
            if (hasBonus()) {
                costView.setText(totalCost);
                fullCostView.setText(oldCost);
                fullCostView.setVisibility(VISIBLE);
            } else {
                costView.setText(oldCost);
                fullCostView.setText(null);
                costView.setText(getTotalOrderCost());
                fullCostView.setVisibility(GONE);
            }

            // The pending state shows the payment image in the secondary slot. The primary icon is
            // set to INVISIBLE, so it keeps its space. Otherwise the primary slot shows the image
            // and the secondary slot is GONE.
            if (hasGooglePay()) {
                secondaryIcon.setImageDrawable(getPaymentOptionImageRes());
                secondaryIcon.setVisibility(VISIBLE);
                primaryIcon.setVisibility(INVISIBLE);
            } else {
                primaryIcon.setImageDrawable(getPaymentOptionImageRes());
                primaryIcon.setVisibility(VISIBLE);
                secondaryIcon.setVisibility(GONE);
            }
        }
    }

    /**
     * Label for the card part of a split. A pending client gets a fixed literal. Otherwise a QR
     * payment, which needs a positive card sum, gets the QR string and any other payment gets the
     * card string.
     */
    private String getCardTitle() {
        if (hasGooglePay()) {
            return "Google Pay:";
        } else {
            return isQrPayment() ? getResources().getString(R.string.select_payment_options_qr) : getResources().getString(R.string.order_statistics_card);
        }
    }

    /**
     * Searches the provider's client list for the id of the current order's client. It falls back
     * to the provider's current client when there is no order, the list is empty or null, or no id
     * matches, so the result may still be null.
     */
    @Nullable
    private ClientInfo getClientInfoFromOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            int orderClientId = order.getClientId();
            List<ClientInfo> clientsList = ClientInfoProvider.getInstance().getClients();
            if (clientsList != null && !clientsList.isEmpty()) {
                for (ClientInfo info : clientsList) {
                    if (info != null && info.getId() == orderClientId) {
                        return info;
                    }
                }
            }
        }
        return ClientInfoProvider.getInstance().getCurrentClient();
    }

    /**
     * Picks an icon through a decision tree. With a bonus it checks cashless, then card, then the
     * payment flags. Without a bonus it checks cash, then cashless, then card. Example: no bonus,
     * cash 0, cashless 500 and an entity client gives the business icon. Cases that match no
     * branch return null, which clears the image view.
     */
    private Drawable getPaymentOptionImageRes() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            if (paymentOptions.getBonusAmount() > 0) {
                if (paymentOptions.getCashlessSum() > 0) {
                    ClientInfo info = getClientInfoFromOrder();
                    if (info != null) {
                        if (info.isEntity()) {
                            return paymentOptions.getCashSum() == 0 ?
                                    BitmapUtils.getDrawable(R.drawable.ic_acc_business_large)
                                    : BitmapUtils.getDrawable(R.drawable.ic_cash);
                        } else if (info.isOther() || info.isFamily() || info.isIndividual()) {
                            return paymentOptions.getCashSum() == 0 ?
                                    BitmapUtils.getDrawable(R.drawable.ic_individual)
                                    : BitmapUtils.getDrawable(R.drawable.ic_cash);
                        }
                    } else {
                        return BitmapUtils.getDrawable(R.drawable.ic_individual);
                    }
                } else if (paymentOptions.getCardSum() > 0) {
                    // Looks in the general card list first and then in the cards for this order's
                    // client. Without a card, the generic or QR icon is used.
                    BankCard card = findCardByName(getSelectedCardId());
                    if (card == null) {
                        card = findClientCardByName(getSelectedCardId(), getClientInfoFromOrder());
                    }

                    if (card != null) {
                        return isQrPayment() ?
                                BitmapUtils.getDrawable(R.drawable.ic_qr)
                                : card.isVisa() ? loadDrawable(R.drawable.ic_visa)
                                : card.isMastercard() ? loadDrawable(R.drawable.ic_mastercard)
                                : BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                    } else {
                        return isQrPayment() ?
                                BitmapUtils.getDrawable(R.drawable.ic_qr)
                                : BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                    }
                } else {
                    // A bonus with zero cashless and card sums: the icon follows the option flags,
                    // in the order gpay, QR, card, cashless, and cash as the default.
                    if (paymentOptions.isGpayPayment()) {
                        return AppCompatResources.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                    } else if (isQrPayment()) {
                        return BitmapUtils.getDrawable(R.drawable.ic_qr);
                    } else {
                        if (paymentOptions.isCardPayment()) {
                            BankCard card = findCardByName(getSelectedCardId());
                            if (card != null) {
                                return card.isVisa() ? loadDrawable(R.drawable.ic_visa)
                                        : card.isMastercard() ? loadDrawable(R.drawable.ic_mastercard)
                                        : BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                            } else {
                                return BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                            }
                        } else if (paymentOptions.isCashlessPayment()) {
                            ClientInfo info = getClientInfoFromOrder();
                            // A cashless payment with no resolvable client falls through and ends
                            // up returning null.
                            if (info != null) {
                                if (info.isEntity()) {
                                    return BitmapUtils.getDrawable(R.drawable.ic_acc_business_large);
                                } else {
                                    return BitmapUtils.getDrawable(R.drawable.ic_individual);
                                }
                            }
                        } else {
                            return BitmapUtils.getDrawable(R.drawable.ic_cash);
                        }
                    }
                }
            } else if (paymentOptions.getCashSum() > 0) {
                // The QR icon here also needs a positive card sum, because isQrPayment requires
                // one. Otherwise a cash sum shows the cash icon.
                return isQrPayment() ?
                        BitmapUtils.getDrawable(R.drawable.ic_qr)
                        : BitmapUtils.getDrawable(R.drawable.ic_cash);
            } else if (paymentOptions.getCashlessSum() > 0) {
                ClientInfo info = getClientInfoFromOrder();
                if (info != null) {
                    if (info.isEntity()) {
                        // In this branch the cash sum is already known to be zero or less, so the
                        // cash alternative in these ternaries is never picked.
                        return paymentOptions.getCashSum() == 0 ?
                                BitmapUtils.getDrawable(R.drawable.ic_acc_business_large)
                                : BitmapUtils.getDrawable(R.drawable.ic_cash);
                    } else if (info.isOther() || info.isFamily() || info.isIndividual()) {
                        return paymentOptions.getCashSum() == 0 ?
                                BitmapUtils.getDrawable(R.drawable.ic_individual)
                                : BitmapUtils.getDrawable(R.drawable.ic_cash);
                    }
                } else {
                    return BitmapUtils.getDrawable(R.drawable.ic_individual);
                }
            } else if (paymentOptions.getCardSum() > 0) {
                // Card only: the pending state wins, then QR, then the card brand from the general
                // list or the client's list, with a generic card icon when no card matches.
                if (hasGooglePay()) {
                    return AppCompatResources.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                } else {
                    if (isQrPayment()) {
                        return BitmapUtils.getDrawable(R.drawable.ic_qr);
                    }

                    BankCard card = findCardByName(getSelectedCardId());
                    if (card == null) {
                        card = findClientCardByName(getSelectedCardId(), getClientInfoFromOrder());
                    }

                    if (card != null) {
                        return card.isVisa() ? loadDrawable(R.drawable.ic_visa)
                                : card.isMastercard() ? loadDrawable(R.drawable.ic_mastercard)
                                : BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                    } else {
                        return isQrPayment() ?
                                BitmapUtils.getDrawable(R.drawable.ic_qr)
                                : BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Options set on this view take priority. Otherwise the payment manager's current options are
     * read on every call, so each bind sees the latest values.
     */
    private PaymentOptions getPaymentOptions() {
        PaymentOptions paymentOptions;
        if (lastLoadedPaymentOptions != null) {
            paymentOptions = lastLoadedPaymentOptions;
        } else {
            paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        }
        return paymentOptions;
    }

    /**
     * Needs a current order and a non-empty key from the group provider. A value stored under the
     * order id as a string for that key wins, and otherwise the order's own card id is used.
     * Without an order or key the result is null, so card lookups find nothing.
     */
    @Nullable
    private String getSelectedCardId() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Order order = OrderManager.getInstance().getCurrentOrder();
        VtmGroupProvider provider = VtmGroupProvider.getInstance();
        String clientGuid = provider.getVtmKey();
        if (order != null && clientGuid != null && !clientGuid.isEmpty()) {
            String storedCardId = paymentManager.getStoredValue(String.valueOf(order.getOrderId()), clientGuid);
            if (storedCardId != null && !storedCardId.isEmpty()) {
                return storedCardId;
            }
            // No card stored for this client, fall back to the order's card
            return paymentManager.getOrderCardId(order.getOrderId());
        }
        return null;
    }

    /**
     * Needs options, a client and an order, and returns null otherwise, which hides the subtitle.
     * A positive non-QR card sum always gives the card label. Otherwise, with a cashless sum,
     * ownership decides between the client name and the order phone plus status text. Example: a
     * family client whose order is a family member's shows the phone and status.
     */
    @Nullable
    private String getSubtitle() {
        ClientInfo info = getClientInfoFromOrder();
        PaymentOptions paymentOptions = getPaymentOptions();
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (paymentOptions != null && info != null && order != null) {
            if (info.isEntity()) {
                if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPayment()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                } else if (paymentOptions.getCashlessSum() > 0) {
                    return info.getName();
                }
            } else if (info.isIndividual()) {
                if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPayment()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                } else if (paymentOptions.getCashlessSum() > 0) {
                    return order.isNormalOwnership() || order.isFamilyOwner() ?
                            info.getName() :
                            String.format("%1$s %2$s", order.getClientPhone(), order.getStatusText());
                }
            } else if (info.isFamily()) {
                if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPayment()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                } else if (paymentOptions.getCashlessSum() > 0) {
                    return order.isFamilyMember() ?
                            String.format("%1$s %2$s", order.getClientPhone(), order.getStatusText()) :
                            info.getName();
                }
            } else {
                if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPayment()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                } else if (paymentOptions.getCashlessSum() > 0) {
                    return info.getName();
                }
            }
        }
        return null;
    }

    /**
     * Any positive cashless or card sum gives the client-type label, or the QR label for QR
     * payments, and cash alone gives the cash label. Individual and unmatched client types share
     * the individual label. A missing client or missing options give null, which makes the main
     * label invisible.
     */
    @Nullable
    private String getTitle() {
        PaymentOptions paymentOptions = getPaymentOptions();
        ClientInfo info = getClientInfoFromOrder();
        if (paymentOptions != null && info != null) {
            if (paymentOptions.getCashlessSum() > 0 || paymentOptions.getCardSum() > 0) {
                if (!paymentOptions.isQrPayment()) {
                    if (info.isEntity()) {
                        return getResources().getString(R.string.activity_balance_item_client_type_entity);
                    } else if (info.isIndividual()) {
                        return getResources().getString(R.string.activity_balance_item_client_type_individual);
                    } else if (info.isFamily()) {
                        return getResources().getString(R.string.nav_item_favorites_family_msg);
                    } else {
                        return getResources().getString(R.string.activity_balance_item_client_type_individual);
                    }
                } else {
                    return getResources().getString(R.string.select_payment_options_qr);
                }
            } else {
                return getResources().getString(R.string.statistics_cash_text);
            }
        }
        return null;
    }

    /**
     * A mixed payment that includes cash shows only the cash part. Example: cash 300, card 200 and
     * total 500 shows the formatted 300, while cash 0 with card 500 shows the total of 500. With
     * no options it returns an empty string.
     */
    private String getTotalOrderCost() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            final double totalCost = paymentOptions.getTotalSum();
            final double sumCard = paymentOptions.getCardSum();
            final double sumCash = paymentOptions.getCashSum();
            final double sumCashless = paymentOptions.getCashlessSum();
            return sumCash > 0 && (sumCashless > 0 || sumCard > 0) ?
                    formatCost(sumCash)
                    : formatCost(totalCost);
        }
        return "";
    }

    /**
     * Adds the card commission to the total before formatting. With no options the result is
     * empty, so the total row and the struck-through cost stay blank.
     */
    private String getTripCost() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            final double totalCost = paymentOptions.getTotalSum();
            final double commitCost = paymentOptions.getCardCommissionValue();
            return formatCost(totalCost + commitCost);
        } else {
            return "";
        }
    }

    /**
     * Returns the first positive sum in the order cash, cashless, card. With no bonus, or with
     * every sum zero, it returns the formatted zero.
     */
    private String getWithBonusCost() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null && paymentOptions.getBonusAmount() > 0) {
            final double sumCash = paymentOptions.getCashSum();
            final double sumCashless = paymentOptions.getCashlessSum();
            final double sumCard = paymentOptions.getCardSum();
            return sumCash > 0 ?
                    formatCost(sumCash)
                    : sumCashless > 0 ?
                    formatCost(sumCashless)
                    : sumCard > 0 ?
                    formatCost(sumCard)
                    : formatCost(0);
        }
        return formatCost(0);
    }

    /**
     * The listener removes itself on its first call, so the measurement happens once, after child
     * positions are known. Before then maxSize and draggableTop are both 0, and later layout
     * changes do not update them.
     */
    private void addLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                maxSize = AnimationUtils.measureHeight(detailContainer);
                draggableTop = draggableContainer.getTop();
            }
        });
    }

    /**
     * Reflects only the last stored flag, which starts true after setupViews.
     */
    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * The container whose height maxSize was measured from, returned for callers that expand and
     * collapse it.
     */
    public View getDetailView() {
        return detailContainer;
    }

    /**
     * Zero until the first layout has completed.
     */
    public int getDraggableTop() {
        return draggableTop;
    }

    public View getDraggableView() {
        return draggableContainer;
    }

    /**
     * Zero until the first layout has completed, so a caller that reads it earlier gets no
     * expansion range.
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * The lower bound of the detail panel size is always zero.
     */
    public int getMinSize() {
        return 0;
    }

    /**
     * Rebinds the header and every row, picking up options or a history item set after
     * construction. Visibility from applyVisibility is not reapplied.
     */
    @Override
    protected void onContentReady() {
        bindData();
        bindAll();
    }

    /**
     * Only stores the flag. The view's layout is not changed here.
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * Takes effect on the next info tap. Nothing is rebound.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem currentHistoryItem) {
        this.currentHistoryItem = currentHistoryItem;
    }

    /**
     * Does not trigger a rebind, so the options are shown at the next onContentReady.
     */
    public void setLastLoadedPaymentOptions(PaymentOptions lastLoadedPaymentOptions) {
        this.lastLoadedPaymentOptions = lastLoadedPaymentOptions;
    }

    public void setListener(OrderStatisticsListener listener) {
        this.listener = listener;
    }

    /**
     * Callback used only when the info icon is tapped while no history item is set.
     */
    public interface OrderStatisticsListener {

        void onBackRequested();
    }
}
