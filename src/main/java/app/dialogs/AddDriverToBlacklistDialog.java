/*
 * Asks the user to confirm adding a driver to the blacklist with a yes/no alert. Only a yes answer
 * is reported, through AddDriverListener. The inherited active flag tracks visibility: the show
 * listener raises it, and every button, dismiss and cancel path lowers it, so callers can check
 * whether the dialog is on screen.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class AddDriverToBlacklistDialog extends CancelableDialog {

    /**
     * Optional; when null, a yes click still closes the dialog but notifies no one.
     */
    private AddDriverListener listener;

    public interface AddDriverListener {
        void onConfirm();
    }

    /**
     * There is no explicit dismiss because AlertDialog closes itself after a button click, and
     * that also fires the dismiss listener.
     */
    private void onYesClick(DialogInterface dialog, int i) {
        if (listener != null) {
            listener.onConfirm();
        }
        active = false;
    }

    private void onNoClick(DialogInterface dialog, int i) {
        dialog.dismiss();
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Building needs a host activity; without one the fragment fails at once instead of
        // returning a null dialog.
        if (getActivity() != null) {
            final Dialog dialog =
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_alert_title)
                            .setMessage(R.string.add_driver_to_black_dialog_message)
                            .setPositiveButton(R.string.app_yes, (dialog12, which) -> onYesClick(dialog12, which))
                            .setNegativeButton(R.string.app_no, (dialog1, which) -> onNoClick(dialog1, which))
                            .create();

            // These are attached after create(), so the active flag also follows back-press
            // cancels and dismissals made from code, not just button clicks.
            dialog.setOnShowListener(dialog2 -> onDialogShown(dialog2));
            dialog.setOnDismissListener(dialog22 -> onDialogDismissed(dialog22));
            dialog.setOnCancelListener(dialog23 -> onDialogCancelled(dialog23));

            return dialog;
        } else {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }
    }

    public void setListener(AddDriverListener listener) {
        this.listener = listener;
    }
}
