/*
 * Shows an OK-only alert saying an order was cancelled, with either caller-supplied text or a
 * default resource message. Pressing OK notifies FinishOrderCancelledListener.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class FinishOrderCancelledDialog extends BaseDialogFragment {

    /**
     * Starts empty, so unless setMessage supplies text, onCreateDialog falls back to the default
     * resource.
     */
    private String message = "";

    private FinishOrderCancelledListener listener;

    public interface FinishOrderCancelledListener {
        void onConfirmed();
    }

    public void setListener(FinishOrderCancelledListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect only if called before onCreateDialog builds the dialog. A null or empty value
     * also selects the default text, because TextUtils.isEmpty is true for both.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        String finishMessage = TextUtils.isEmpty(this.message) ? getString(R.string.finish_order_cancelled_warning_msg) : this.message;

        return dialogBuilder.setTitle(R.string.finish_order_cancelled_warning_title)
                .setMessage(finishMessage)
                .setPositiveButton(R.string.app_ok, this::onOkClicked)
                .create();
    }

    private void onOkClicked(DialogInterface pDialog, int which) {
        // The listener is used without a null check, so setListener must be called before the
        // click. The explicit dismiss runs after the callback returns.
        listener.onConfirmed();
        pDialog.dismiss();
    }
}
