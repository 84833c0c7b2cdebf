/*
 * Tells the user that addresses are not selected, with a single OK button, and the dialog can be
 * cancelled. It has no listener, so closing it reports nothing back.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** диалог, уведомляющий о том, что адреса не выбраны */
public class EmptyAddressesDialog extends BaseDialogFragment {

    /**
     * The departure-address label is read through the application instance and put into the
     * placeholder of the format resource.
     */
    private String getAlertMessage() {
        String departure = TaxophoneApplication.instance().getString(R.string.departure_address);
        return String.format(getString(R.string.dialog_strict_addresses_check_alert), departure);
    }

    /**
     * Closes the alert window, then calls the base-class dismissByTag with this dialog's tag
     * string.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        dismissByTag("EMPTY_ADDRESSES_DIALOG_TAG");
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
                .setMessage(getAlertMessage())
                .setNeutralButton(R.string.app_ok, this::onOkClicked)
                .setCancelable(true)
                .create();
    }
}
