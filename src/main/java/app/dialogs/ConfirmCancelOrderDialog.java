/*
 * Asks whether to cancel the order and reports a yes to CancelOrderListener.onConfirmed. The
 * inherited active flag tracks visibility: the show listener raises it, and the button handlers
 * and the dismiss and cancel paths lower it, which isActive then reports. The listener must be set
 * before the dialog is shown, because the confirm handler calls it without a check.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

public class ConfirmCancelOrderDialog extends CancelableDialog {

    private CancelOrderListener listener;

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public void setListener(CancelOrderListener listener) {
        this.listener = listener;
    }

    // ===========================================================
    // Events
    // ===========================================================

    private void onConfirmClick(DialogInterface dialog, int which) {
        // The callback runs first, and active is lowered after it.
        listener.onConfirmed();
        active = false;
    }

    /**
     * The no button only lowers active; the AlertDialog closes itself after either button.
     */
    private void onDeclineClick(DialogInterface dialog, int which) {
        active = false;
    }

    private void onShown(DialogInterface dialog) {
        // Set from the show listener, so active becomes true only once the dialog is actually on
        // screen.
        active = true;
    }

    private void onDismissed(DialogInterface dialog) {
        active = false;
    }

    private void onCancelled(DialogInterface dialog) {
        active = false;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Building an AlertDialog needs the activity, so creation fails fast with a named
        // exception when the fragment is detached.
        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.available_crews_status_cancel_order_dialog_title);
        builder.setMessage(R.string.available_crews_status_cancel_order_dialog_message);
        builder.setPositiveButton(R.string.app_yes, this::onConfirmClick);
        builder.setNegativeButton(R.string.app_no, this::onDeclineClick);

        AlertDialog dialog = builder.create();

        // These listeners are attached to the built AlertDialog. The fragment replaces the dismiss
        // and cancel ones, so onDismiss and onCancel keep active in step with those events.
        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDismissed);
        dialog.setOnCancelListener(this::onCancelled);

        return dialog;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public interface CancelOrderListener {
        void onConfirmed();
    }
}
