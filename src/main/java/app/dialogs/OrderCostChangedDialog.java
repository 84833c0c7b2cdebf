/*
 * Tells the user the order cost has changed, shows the new cost, and lets them accept or decline
 * it through OrderCostChangedListener. The cost and listener are fixed at construction. The custom
 * layout is filled in onCreateView, and the window is resized and made transparent in onResume.
 * Both buttons call the listener, dismiss the dialog, and then dismiss by the tag
 * ORDER_COST_CHANGED_DIALOG_TAG.
 */
package app.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.payment.PaymentManager;
import app.util.DisplayUtils;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class OrderCostChangedDialog extends BaseDialogFragment {

    public interface OrderCostChangedListener {
        void onCostAccepted();

        void onCostDeclined();
    }

    private final OrderCostChangedListener listener;
    private final double cost;

    /**
     * Gives a cost of 0 and no listener, so the message then shows 0 and the buttons only close
     * the dialog.
     */
    public OrderCostChangedDialog() {
        this(0, null);
    }

    public OrderCostChangedDialog(double cost, OrderCostChangedListener listener) {
        this.cost = cost;
        this.listener = listener;
    }

    /**
     * The cost is formatted with the currency pattern from the payment manager before it is placed
     * into the message resource.
     */
    private String buildMessage() {
        return String.format(getString(R.string.order_cost_changed_dialog_msg),
                String.format(PaymentManager.getInstance().getPaymentCurrency(), cost));
    }

    private void setupViews(View view){
        TextView avtoTitle = view.findViewById(R.id.order_aborted_title);
        avtoTitle.setText(R.string.dialog_alert_title);

        TextView avtoMsg = view.findViewById(R.id.order_aborted_msg);
        avtoMsg.setText(buildMessage());

        TextView positiveBtn = view.findViewById(R.id.order_positive_btn);
        positiveBtn.setText(R.string.activity_taxi_company_select_button);
        positiveBtn.setOnClickListener(this::onConfirmClicked);

        TextView negativeBtn = view.findViewById(R.id.order_negative_btn);
        negativeBtn.setText(R.string.app_cancel);
        negativeBtn.setOnClickListener(this::onCancelClicked);
    }

    private void onConfirmClicked(View view){
        if(listener != null){
            listener.onCostAccepted();
        }
        if(getDialog() != null) {
            getDialog().dismiss();
        }
        dismissByTag("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    private void onCancelClicked(View view){
        if(listener != null){
            listener.onCostDeclined();
        }
        if(getDialog() != null){
            getDialog().dismiss();
        }
        dismissByTag("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflaterView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, true);
        // Asks for a window without a title so that only the custom layout is shown.
        if(getDialog() != null) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        setupViews(inflaterView);
        return inflaterView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getDialog() != null && getDialog().getWindow() != null){
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // 90 percent of the screen width, so 1000 pixels give 900, with the height wrapping
            // the content.
            params.width = (int)(DisplayUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            // Clears the default window background so that only the inflated layout is drawn.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
