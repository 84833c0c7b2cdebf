/*
 * Shows a one-button hint about an incorrect time and keeps the inherited active flag in step with
 * visibility. The flag is set on show and cleared on the button, on dismiss and on cancel. There
 * is no listener, so closing the dialog notifies no other code.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class IncorrectTimeDialog extends CancelableDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Fails fast with the class name if no activity hosts the fragment, since the builder
        // needs it.
        if (getActivity() == null)
            throw new IllegalStateException(String.format("Activity is null in %s", this.getClass().getSimpleName()));

        final Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_confirmation_title)
            .setMessage(R.string.sp_trans_incorrect_time_hint)
            .setPositiveButton(R.string.sp_trans_incorrect_time_hint_btn_msg, this::onConfirmClicked)
            .create();

        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDismissed);
        dialog.setOnCancelListener(this::onCancelled);

        return dialog;
    }

    private void onConfirmClicked(DialogInterface pDialog, int which) {
        // Dismissing also fires onDismissed, which clears active again, so the assignment after it
        // leaves the same result.
        pDialog.dismiss();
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
