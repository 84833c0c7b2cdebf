/*
 * Shows an error with retry and negative buttons, and both answers reach the listener, through
 * onRetry and onNegative. It tracks the inherited active flag: true when shown, false after either
 * button, a dismiss or a cancel.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class TipsErrorDialog extends CancelableDialog {

    private TipsErrorListener listener;

    /**
     * The listener runs while active is still true. The dialog is not dismissed here because
     * AlertDialog closes itself after a button handler.
     */
    private void onRetryClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRetry();
        }
        active = false;
    }

    /**
     * A back or outside tap cancels the dialog without calling onNegative, so the listener hears
     * nothing in that case.
     */
    private void onNegativeClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onNegative();
        }
        active = false;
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

    public void setListener(TipsErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.tips_error_dialog_message)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, this::onRetryClicked)
                .setNegativeButton(R.string.user_photo_select_dialog_negative, this::onNegativeClicked);

        Dialog dialog = builder.create();
        dialog.setOnShowListener(this::onDialogShown);
        dialog.setOnDismissListener(this::onDialogDismissed);
        dialog.setOnCancelListener(this::onDialogCancelled);

        return dialog;
    }

    public interface TipsErrorListener {

        void onRetry();

        void onNegative();

    }

}
