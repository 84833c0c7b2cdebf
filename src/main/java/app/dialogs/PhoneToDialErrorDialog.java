/*
 * Reports a problem with the phone number to dial and offers retry or cancel, forwarding the
 * choice to a PhoneToDialErrorListener. Both buttons first call onAddressConfirmed and then their
 * own action method. Both then close the dialog directly and also pass the same tag string to
 * dismissByTag.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class PhoneToDialErrorDialog extends BaseDialogFragment {

    private PhoneToDialErrorListener listener;

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public void setListener(PhoneToDialErrorListener listener) {
        this.listener = listener;
    }

    // ===========================================================
    // Events
    // ===========================================================

    private void onPositiveClick(DialogInterface dialog, int which) {
        // onAddressConfirmed always comes before onRetry, so the listener sees the confirmation
        // first; without a listener nothing is reported, but the dialog still closes.
        if (listener != null) {
            listener.onAddressConfirmed();
            listener.onRetry();
        }

        dialog.dismiss();
        dismissByTag("PHONE_TO_DIAL_ERROR_DIALOG_TAG");
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        // Same order as the positive button, ending with onCancelOrder instead of onRetry.
        if (listener != null) {
            listener.onAddressConfirmed();
            listener.onCancelOrder();
        }

        dialog.dismiss();
        dismissByTag("PHONE_TO_DIAL_ERROR_DIALOG_TAG");
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fails fast with a named exception when detached, since the builder needs the activity.
        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_about_unable_to_cancel_order_title);
        builder.setMessage(R.string.phone_to_dial_dialog_error);

        builder.setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn,
                this::onPositiveClick);

        builder.setNegativeButton(R.string.app_cancel,
                this::onNegativeClick);

        return builder.create();
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public interface PhoneToDialErrorListener {

        void onAddressConfirmed();

        void onRetry();

        void onCancelOrder();
    }
}
