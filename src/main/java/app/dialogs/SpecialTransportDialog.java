/*
 * Tells the user that special transport is unavailable and reports the single button press to
 * SpecialTransportListener.onAcknowledged.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class SpecialTransportDialog extends BaseDialogFragment {

    private SpecialTransportListener listener;

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public void setListener(SpecialTransportListener listener) {
        this.listener = listener;
    }

    // ===========================================================
    // Events
    // ===========================================================

    private void onOkClick(DialogInterface dialog, int which) {
        // Without a listener the press only closes the dialog, which AlertDialog does after any
        // button.
        if (listener != null) {
            listener.onAcknowledged();
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity is used unchecked, so the fragment must be attached when the dialog is
        // created.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Only a positive button is added, so closing the dialog any other way never calls
        // onAcknowledged.
        builder
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.special_transport_not_available_dialog_msg)
                .setPositiveButton(R.string.app_error_dialog_btn,
                        this::onOkClick);

        return builder.create();
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public interface SpecialTransportListener {
        void onAcknowledged();
    }
}
