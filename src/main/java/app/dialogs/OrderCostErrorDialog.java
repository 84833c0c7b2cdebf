/*
 * Shows the order cost error texts and offers to retry or close through OrderCostErrorListener. It
 * reuses the dialog_order_cost layout with its own texts. Like the cost-changed dialog, it builds
 * its views in onCreateView and sizes its window and clears its background in onResume. Each
 * button calls the listener, dismisses the dialog, and then dismisses by tag.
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

import base.BaseDialogFragment;

import app.util.DisplayUtils;

import ru.zenrenix.taxophone.R;

public class OrderCostErrorDialog extends BaseDialogFragment {

    public interface OrderCostErrorListener {
        void onRetry();
        void onClose();
    }

    private final OrderCostErrorListener listener;

    /**
     * The listener is final and set only here, so a recreated dialog has no listener and its
     * buttons only close it.
     */
    public OrderCostErrorDialog(OrderCostErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Used by the fragment manager when it recreates the dialog; there is no listener then.
     */
    public OrderCostErrorDialog() {
        this(null);
    }

    /**
     * Title and message come from fixed resources; nothing here depends on any state.
     */
    private void setupViews(View view){
        TextView avtoTitle = view.findViewById(R.id.order_aborted_title);
        avtoTitle.setText(R.string.order_cost_error_dialog_title);

        TextView avtoMsg = view.findViewById(R.id.order_aborted_msg);
        avtoMsg.setText(R.string.order_cost_error_dialog_msg);

        TextView positiveBtn = view.findViewById(R.id.order_negative_btn);
        positiveBtn.setText(R.string.app_error_dialog_btn);
        positiveBtn.setOnClickListener(this::onOkClicked);

        TextView negativeBtn = view.findViewById(R.id.order_positive_btn);
        negativeBtn.setText(R.string.chat_msg_send_error_repeat);
        negativeBtn.setOnClickListener(this::onRetryClicked);
    }

    /**
     * The listener is notified first and the dialog is dismissed after it, so the callback runs
     * while the dialog is still attached.
     */
    private void onOkClicked(View view){
        if(listener != null){
            listener.onClose();
        }
        if(getDialog() != null) {
            getDialog().dismiss();
        }
        dismissByTag("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    private void onRetryClicked(View view){
        if(listener != null){
            listener.onRetry();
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
        if(getDialog() != null) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        setupViews(inflaterView);
        return inflaterView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getDialog() != null && getDialog().getWindow() != null){
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Same sizing as the cost-changed dialog: 90 percent of the screen width, with the
            // height wrapping the content.
            params.width = (int)(DisplayUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
