package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Yes/no confirmation that reports only a yes to the listener and keeps the inherited active flag
 * in step with whether the dialog is on screen.
 */
public class ConfirmDialog extends CancelableDialog {

    private AddDriverToBlacklistDialog.AddDriverListener listener;

    /**
     * No explicit dismiss here; AlertDialog closes itself after a button handler, and onDismiss
     * then clears active again.
     */
    private void onYesClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
        }
        active = false;
    }

    private void onNoClicked(DialogInterface dialog, int which) {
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

    public void setListener(AddDriverToBlacklistDialog.AddDriverListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The builder needs the activity as its context, so creation fails fast with a named class
        // instead of later.
        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.add_driver_to_white_dialog_message)
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, this::onNoClicked);

        Dialog dialog = builder.create();
        // Attached after create(): show sets active, while the fragment's onDismiss, which also
        // follows a cancel, clears it, so every close path ends with active false.
        dialog.setOnShowListener(this::onDialogShown);
        dialog.setOnDismissListener(this::onDialogDismissed);
        dialog.setOnCancelListener(this::onDialogCancelled);

        return dialog;
    }
}
