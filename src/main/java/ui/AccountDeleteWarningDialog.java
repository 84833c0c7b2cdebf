/*
 * Builds an alert with a confirm button and a cancel button, each forwarding to the listener given
 * by setListener.
 */
package ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Warns that deleting the account can't be undone, before the deletion screen opens.
 */
public class AccountDeleteWarningDialog extends BaseDialogFragment {
    /**
     * May stay null; then either button just dismisses the dialog, with no callback.
     */
    private Listener listener;

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener field is read when a button is pressed, not when the dialog is built, so a
        // listener set after creation is still called.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.account_delete_warning_title)
                .setMessage(R.string.account_delete_warning_msg)
                .setPositiveButton(R.string.account_delete_warning_confirm, (dialog, which) -> {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .create();
    }
}
