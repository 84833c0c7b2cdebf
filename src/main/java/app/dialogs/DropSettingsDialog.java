/*
 * Asks the user to confirm dropping saved settings, with Yes and No buttons. Yes forwards to the
 * DropSettingsListener from setListener, and No only dismisses. Cancelling by back press or
 * outside touch is turned off, so one of the two buttons must be chosen.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class DropSettingsDialog extends BaseDialogFragment {

    private DropSettingsListener listener;

    public interface DropSettingsListener {
        void onSettingsDropConfirmed();
    }

    /**
     * Without a listener, Yes just closes the dialog and nothing else happens.
     */
    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onSettingsDropConfirmed();
        }
    }

    private static void onNegativeClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public void setListener(DropSettingsListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder needs the host activity as its context, so creating the dialog while
        // detached fails at once with a message naming the class.
        if (getActivity() == null) {
            throw new IllegalStateException(
                    String.format("Activity is null in %s", getClass().getSimpleName())
            );
        }

        // The title and message are literal English strings, while the button labels come from
        // resources.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Attention")
                .setMessage("Do you wanna drop saved settings and restart app?")
                .setPositiveButton(R.string.app_yes, this::onPositiveClicked)
                .setNegativeButton(R.string.app_no, DropSettingsDialog::onNegativeClicked)
                .setCancelable(false)
                .create();
    }

}
