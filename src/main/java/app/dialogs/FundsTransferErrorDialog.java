/*
 * Reports a failed funds transfer and offers a retry, which reaches the listener, or a plain
 * close, which tells no one. It keeps the inherited active flag in step with the dialog: the show
 * listener sets it, and each button, dismiss and cancel clear it.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class FundsTransferErrorDialog extends CancelableDialog {

    private FundsTransferErrorListener listener;

    private void onRetryClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            // The listener runs before the flag is cleared and the dialog dismissed, so active is
            // still true during onRetry.
            listener.onRetry();
        }

        active = false;
        dialog.dismiss();
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        active = false;
        dialog.dismiss();
    }

    private void onDialogShown(DialogInterface dialog) {
        active = true;
    }

    private void onDialogDismissed(DialogInterface dialog) {
        active = false;
    }

    private void onDialogCancelled(DialogInterface dialog) {
        active = false;
    }

    public void setListener(FundsTransferErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.funds_transfer_error_message)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, this::onRetryClicked)
                .setNegativeButton(R.string.user_photo_select_dialog_negative, this::onNegativeClicked);

        Dialog dialog = builder.create();
        // Registered on the created dialog so that every way of showing or closing it updates
        // active, not only the buttons.
        dialog.setOnShowListener(this::onDialogShown);
        dialog.setOnDismissListener(this::onDialogDismissed);
        dialog.setOnCancelListener(this::onDialogCancelled);

        return dialog;
    }

    public interface FundsTransferErrorListener {

        void onRetry();

    }

}
