/*
 * Shows the departure-address errors from OrderManager together in one alert and lets the user
 * either choose the address again or accept it. The positive button passes the current
 * AddressStatus from OrderManager to onAddressSelected, and the negative one calls
 * onAddressConfirmed. Both then close the window and call dismissByTag with the same tag.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.address3.AddressStatus;
import base.BaseDialogFragment;
import app.order.OrderManager;

import ru.zenrenix.taxophone.R;

/**
 * диалог одновременного уведомления о нескольких ошибках распознавания адреса
 */
public class StrictAddressesDialog extends BaseDialogFragment {

    private StrictAddressesListener listener;

    /**
     * A newline goes before the errors so they start on their own line inside the format text; for
     * example, errors "A" become "\nA" in the placeholder.
     */
    private String getAddressesMessage() {
        String errors = "\n" + OrderManager.getInstance().getDepartureErrors();
        return String.format(getString(R.string.dialog_strict_addresses_check_alert), errors);
    }

    /**
     * AddressStatus is read when the button is clicked, not when the dialog was built, so it
     * reflects OrderManager's state at that moment.
     */
    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            AddressStatus addressStatus = OrderManager.getInstance().getAddressStatus();
            listener.onAddressSelected(addressStatus);
            dialog.dismiss();
        }
        dialog.dismiss();
        dismissByTag("STRICT_ADDRESSES_CHECK_DIALOG_TAG");
    }

    /**
     * Without a listener this button only closes the dialog.
     */
    private void onNegativeClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAddressConfirmed();
        }
        dialog.dismiss();
        dismissByTag("STRICT_ADDRESSES_CHECK_DIALOG_TAG");
    }

    public void setListener(StrictAddressesListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            throw new IllegalStateException(
                    String.format("Activity is null in %s", getClass().getSimpleName())
            );
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(getAddressesMessage())
                .setPositiveButton(R.string.enter_entrance_msg, this::onPositiveClicked)
                .setNegativeButton(R.string.app_error_dialog_btn, this::onNegativeClicked)
                .create();
    }

    public interface StrictAddressesListener {
        void onAddressSelected(AddressStatus addressStatus);
        void onAddressConfirmed();
    }
}
