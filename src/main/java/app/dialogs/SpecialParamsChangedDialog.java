/*
 * Tells the user that special transport parameters changed and offers a single OK button that
 * notifies SpecialParamsChangedListener if one is set. The inherited active flag is set when the
 * dialog shows and cleared on OK, dismiss or cancel.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class SpecialParamsChangedDialog extends CancelableDialog {

    private SpecialParamsChangedListener listener;

    public interface SpecialParamsChangedListener {
        void onConfirmed();
    }

    public void setListener(SpecialParamsChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_params_changed_msg)
                .setPositiveButton(R.string.app_ok, this::onOkClicked)
                .create();

        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDismissed);
        dialog.setOnCancelListener(this::onCancelled);

        return dialog;
    }

    private void onOkClicked(DialogInterface pDialog, int which) {
        // The listener runs while active is still true; the flag is cleared only after it returns.
        if (listener != null) listener.onConfirmed();

        active = false;
        // Dismissing fires onDismissed, which clears active once more, so swapping these two lines
        // would not change the final flag.
        pDialog.dismiss();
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
