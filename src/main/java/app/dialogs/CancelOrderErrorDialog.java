/*
 * Shows an alert offering to repeat or abandon an order cancellation that could not be completed,
 * and reports the choice through CancelOrderErrorListener. The inherited active flag follows
 * visibility: onShown sets it, and each button, dismiss and cancel path clears it, so it is false
 * after any way the dialog closes.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class CancelOrderErrorDialog extends CancelableDialog {

    private CancelOrderErrorListener listener;

    public interface CancelOrderErrorListener {
        void onRepeatConfirmed();

        void onCancelConfirmed();
    }

    public void setListener(CancelOrderErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // AlertDialog buttons close the dialog themselves, so the click handlers below only notify
        // the listener and clear the flag.
        final Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.chat_msg_send_error_dialog_msg)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, this::onRepeatClicked)
                .setNegativeButton(R.string.app_cancel, this::onCancelClicked)
                .create();

        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDismissed);
        dialog.setOnCancelListener(this::onCancelled);

        return dialog;
    }

    private void onRepeatClicked(DialogInterface pDialog, int which) {
        // The listener is optional; with none set, a click still clears active.
        if (listener != null) listener.onRepeatConfirmed();

        active = false;
    }

    private void onCancelClicked(DialogInterface dialogInterface, int i) {
        if (listener != null) listener.onCancelConfirmed();

        active = false;
    }

    private void onShown(DialogInterface diInterface) {
        active = true;
    }

    private void onDismissed(DialogInterface diInterface) {
        active = false;
    }

    private void onCancelled(DialogInterface dialogInterface) {
        active = false;
    }
}
