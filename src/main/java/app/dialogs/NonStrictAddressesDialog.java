/*
 * Shows the arrival-address errors held by OrderManager in an alert with one OK button. OK calls
 * onAddressConfirmed and then onAddressRejected on the listener, then closes the window and calls
 * dismissByTag. The text is read from OrderManager when the dialog is created, so later changes
 * are not shown while it is open.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;
import app.order.OrderManager;

import ru.zenrenix.taxophone.R;

public class NonStrictAddressesDialog  extends BaseDialogFragment {

    private NonStrictAddressesListener listener;

    /**
     * Both callbacks fire on every OK click, in this order; with no listener only the closing
     * steps run.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAddressConfirmed();
            listener.onAddressRejected();
        }
        dialog.dismiss();
        dismissByTag("NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
    }

    public void setListener(NonStrictAddressesListener listener) {
        this.listener = listener;
    }

    public interface NonStrictAddressesListener {
        void onAddressRejected();
        void onAddressConfirmed();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            throw new IllegalStateException(
                    String.format("Activity is null in %s", getClass().getSimpleName())
            );
        }

        // getArrivalErrors is passed as getString's format argument and fills the resource's
        // placeholder.
        return new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(getString(R.string.dialog_non_strict_addresses_check_alert,OrderManager.getInstance().getArrivalErrors()))
                .setNeutralButton(R.string.app_ok, (dialog, which) -> onOkClicked(dialog, which))
                .create();
    }

}
