/*
 * Reports that sending feedback failed and offers to close or retry through
 * SendFeedbackErrorListener.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class SendFeedbackErrorDialog extends BaseDialogFragment {
    public interface SendFeedbackErrorListener {
        void onRetry();
        void onClose();
    }

    private SendFeedbackErrorListener listener;

    /**
     * Each handler dismisses the dialog first and calls the listener after.
     */
    private void onOkClicked(DialogInterface dialog, int id) {
        dialog.dismiss();
        if(listener != null) listener.onClose();
    }

    private void onRetryClicked(DialogInterface dialog, int id) {
        dialog.dismiss();
        if(listener!= null) listener.onRetry();
    }

    public void setListener(SendFeedbackErrorListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(getActivity() == null) throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));

        // The positive button closes and the negative button retries.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.feedback_send_failure_msg)
                .setPositiveButton(R.string.app_error_dialog_btn, this::onOkClicked)
                .setNegativeButton(R.string.chat_msg_send_error_repeat, this::onRetryClicked).create();
    }
}
