/*
 * Collects a tip for a finished order: an amount typed into a text field and a way to pay picked
 * from a list of rows that is rebuilt each time. The listener is told whether the pay action may
 * be enabled. Every edit of the amount and every rebuild of the list ends in refreshState, which
 * enables the action only for an amount above zero and a chosen item. Picking a row stores it as
 * selected and rebuilds the whole list through updateView and onContentReady, so the marked row
 * follows the stored selection. Payment items compare by id alone, so a selection survives a
 * rebuild that creates new item objects.
 */
package ru.zenrenix.taxophone.view.view.order_finish;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.order2.Order;
import app.payment.PaymentManager;
import requirements.RequirementsManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

/**
 * Tips for the driver of the finished trip: the amount, and how to pay it (Google Pay or one of
 * the client's cards, or a new card).
 */
public class AwardView extends BaseOverScrollView {
    private final EditText amountView;
    private final LinearLayout paymentsView;
    private final ProgressBar progressView;
    private final TextView completeView;
    private final List<PaymentItem> payments = new ArrayList<>();
    private PaymentItem selected;
    private AwardListener listener;

    public AwardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_award_view, this, true);
        amountView = findViewById(R.id.award_amount);
        paymentsView = findViewById(R.id.award_payments);
        progressView = findViewById(R.id.award_progress);
        completeView = findViewById(R.id.award_complete);
        findViewById(R.id.award_info).setOnClickListener(view -> {
            if (listener != null) {
                listener.onAwardInfoClick();
            }
        });
        // Each change of the amount rechecks whether the pay action may be enabled; only the
        // finished text matters here.
        amountView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                refreshState();
            }
        });
    }

    public void setListener(AwardListener listener) {
        this.listener = listener;
    }

    /** The tips option of the current order's tariff; null without an order or such option. */
    public Requirement getTips() {
        // The tips option is found through the order's crew group: its crew type is looked up by
        // id and handed to the requirements manager.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return null;
        }
        return RequirementsManager.getInstance().getTipsRequirement(
                CrewTypeManager.getInstance().getCrewTypeById(order.getCrewGroupId()));
    }

    /** The amount typed; 0 when there is none. */
    public double getTipsValue() {
        // Commas become dots, so "150,5" parses as 150.5. Blank text, or text such as "abc", gives
        // 0, which keeps the pay action off.
        String text = amountView.getText().toString().trim().replace(',', '.');
        try {
            return TextUtils.isEmpty(text) ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getAwardAmount() {
        return getTipsValue();
    }

    public PaymentItem getSelectedPaymentItem() {
        return selected;
    }

    /**
     * Covers every row present now, the add-card row included; rows inflated by a later rebuild
     * come with new click listeners of their own.
     */
    public void setListElementsClickable(boolean clickable) {
        for (int i = 0; i < paymentsView.getChildCount(); i++) {
            paymentsView.getChildAt(i).setClickable(clickable);
        }
    }

    /** Lists Google Pay, when it can be used, the client's cards and a new card. */
    public void updatePayments() {
        payments.clear();
        if (PaymentManager.getInstance().canShowGpayDialog()) {
            payments.add(new PaymentItem("google_pay", "Google Pay"));
        }
        List<BankCard> cards = PaymentManager.getInstance().getCardsList();
        if (cards != null) {
            for (BankCard card : cards) {
                payments.add(new PaymentItem(card.getCardId(), card.getTitle()));
            }
        }
        // Items compare by id, so a card still on the list keeps its selection even though the
        // items are new objects. A card gone from the list clears the selection.
        if (selected != null && !payments.contains(selected)) {
            selected = null;
        }
        paymentsView.removeAllViews();
        for (PaymentItem item : payments) {
            // A tap stores the item and rebuilds all the rows, which redraws the selected mark.
            addRow(item.title, () -> {
                selected = item;
                updateView();
            }).setSelected(item.equals(selected));
        }
        // The add-card row is not a PaymentItem, so it can never become the selection; it only
        // notifies the listener.
        addRow(getResources().getString(R.string.select_payment_options_add_card), () -> {
            if (listener != null) {
                listener.onAddPaymentCardClick();
            }
        });
        refreshState();
    }

    /** The pay action is allowed with an amount and a way to pay chosen. */
    public void refreshState() {
        if (listener != null) {
            listener.setActionButtonEnabled(getTipsValue() > 0 && selected != null);
        }
    }

    public void resetTips() {
        // Clearing the text fires the watcher, and the rebuild through updateView checks the
        // button again, now with no selection.
        amountView.setText(null);
        selected = null;
        updateView();
    }

    public void hideLoading() {
        progressView.setVisibility(GONE);
    }

    /** The tips went through: the form gives way to the thanks. */
    public void showComplete() {
        hideLoading();
        amountView.setVisibility(GONE);
        paymentsView.setVisibility(GONE);
        completeView.setVisibility(VISIBLE);
    }

    public void updateView() {
        onContentReady();
    }

    @Override
    protected void onContentReady() {
        updatePayments();
    }

    private TextView addRow(String title, Runnable onClick) {
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.list_item_award_payment, paymentsView, false);
        row.setText(title);
        row.setOnClickListener(view -> onClick.run());
        paymentsView.addView(row);
        return row;
    }

    /** A way to pay the tips: "google_pay" or the card's id. */
    public static class PaymentItem {
        private final String id;
        private final String title;

        PaymentItem(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public String getId() {
            return id;
        }

        @Override
        public boolean equals(Object other) {
            // Only the id counts and the title is ignored; hashCode uses the same id, so equal
            // items also hash alike.
            return other instanceof PaymentItem && TextUtils.equals(id, ((PaymentItem) other).id);
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }

    public interface AwardListener {
        void showMessage(int resId);

        void onAddPaymentCardClick();

        void onAwardInfoClick();

        void setActionButtonEnabled(boolean enabled);
    }
}
