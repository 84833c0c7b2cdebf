/*
 * A custom-layout dialog telling the user their order was cancelled, including the cancellation
 * reason when one was set. The reason and listener must be set before the view is created, because
 * the message is built once in onCreateView. The single button notifies OrderAbortedListener and
 * dismisses. onResume sizes the window to 90% of the screen width on a transparent background.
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

import base.BaseDialogFragment;

import app.util.DisplayUtils;

import ru.zenrenix.taxophone.R;

public class OrderAbortedDialog2 extends BaseDialogFragment {

    private OrderAbortedListener listener;
    /**
     * Null or empty selects the generic cancellation message.
     */
    private String reason;

    public interface OrderAbortedListener {
        void onConfirm();
    }

    /**
     * A non-empty reason fills the placeholder of the reason format resource; for example "driver
     * unavailable" is inserted into that template. Otherwise a fixed message is used.
     */
    private String getAbortMessage() {
        if (reason != null && !reason.isEmpty()) {
            return String.format(getString(R.string.order_history_item_canceled_reason), reason);
        } else {
            return getString(R.string.finish_order_cancelled_warning_msg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated straight into the container with attachToRoot true.
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_aborted, container, true);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindData(root);

        return root;
    }

    private void bindData(final View root) {

        final TextView title = (TextView)root.findViewById(R.id.order_aborted_title);
        title.setText(R.string.finish_order_cancelled_warning_title);

        final TextView message = (TextView)root.findViewById(R.id.order_aborted_msg);
        message.setText(getAbortMessage());

        final TextView button = (TextView)root.findViewById(R.id.order_aborted_btn);
        button.setText(R.string.app_error_dialog_btn);

        button.setOnClickListener(view -> onAbortedButtonClick(view));
    }

    private void onAbortedButtonClick(View view) {
        // The listener is called before dismiss, and the dialog closes even when none is set.
        if (listener != null){
            listener.onConfirm();
        }
        dismiss();
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setListener(OrderAbortedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null && getDialog().getWindow() != null) {
            final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Example: a screen width of 1080 px gives 972 px, and the int cast truncates any
            // fraction; the height follows the content.
            params.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            // A transparent window background lets the layout's own background show instead of the
            // default dialog frame.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
