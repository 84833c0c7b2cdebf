/*
 * Shows an unavailability notice with one retry button that reaches the listener. The dialog stays
 * cancelable, so back or outside taps close it without a retry. It keeps the inherited active flag
 * in step: set when shown, cleared on retry, dismiss or cancel.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class SpecialTransportUnavailableDialog extends CancelableDialog {

    private SpecialTransportUnavailableListener listener;

    /**
     * There is no explicit dismiss because AlertDialog closes itself after the button handler, and
     * onTryAgain runs while active is still true.
     */
    private void onRetryClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onTryAgain();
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

    public void setListener(SpecialTransportUnavailableListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.sp_trans_unavailable_msg)
                .setPositiveButton(R.string.sp_trans_unavailable_try_again_msg, this::onRetryClicked);

        Dialog dialog = builder.create();
        // All three listeners go on the dialog returned by create, so closing it by any means
        // clears active.
        dialog.setOnShowListener(this::onDialogShown);
        dialog.setOnDismissListener(this::onDialogDismissed);
        dialog.setOnCancelListener(this::onDialogCancelled);

        return dialog;
    }

    public interface SpecialTransportUnavailableListener {

        void onTryAgain();

    }

}
