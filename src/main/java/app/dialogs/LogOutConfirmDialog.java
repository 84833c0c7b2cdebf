/*
 * Confirms logging out with a yes/cancel alert and calls LogOutListener.onConfirm only on yes. The
 * inherited active flag is set true when the dialog is shown. It is set false on every way out
 * (either button, dismissal or cancel), so it reflects whether the dialog is on screen.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class LogOutConfirmDialog extends CancelableDialog {

    public interface LogOutListener {
        void onConfirm();
    }

    private LogOutListener listener;

    /**
     * The listener is optional; with none set, yes simply closes the dialog, since AlertDialog
     * dismisses after any button click.
     */
    private void onYesClick(DialogInterface dialog, int i) {
        if (listener != null) {
            listener.onConfirm();
        }
        active = false;
    }

    /**
     * The flag is cleared before dismissing; the dismiss listener then clears it again.
     */
    private void onNoClick(DialogInterface dialog, int i) {
        active = false;
        dialog.dismiss();
    }

    private void onDialogShown(DialogInterface dialogInterface) {
        active = true;
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        active = false;
    }

    private void onDialogCancelled(DialogInterface dialogInterface) {
        active = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws when detached from an activity, because the builder needs one as its context.
        if (getActivity() != null) {
            final Dialog dialog =
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_alert_title)
                            .setMessage(R.string.profile_log_out_msg)
                            .setPositiveButton(R.string.app_yes, (dialog1, i) -> onYesClick(dialog1, i))
                            .setNegativeButton(android.R.string.cancel, (dialog12, i) -> onNoClick(dialog12, i))
                            .create();

            // Set on the created dialog so the flag is also updated when the user backs out or the
            // dialog is closed from code.
            dialog.setOnShowListener(dialog2 -> onDialogShown(dialog2));
            dialog.setOnDismissListener(dialog22 -> onDialogDismissed(dialog22));
            dialog.setOnCancelListener(dialog23 -> onDialogCancelled(dialog23));

            return dialog;
        } else {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }
    }

    public void setListener(LogOutListener listener) {
        this.listener = listener;
    }
}
