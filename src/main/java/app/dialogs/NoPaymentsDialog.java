/*
 * Shows an alert when no payment method is available and lets the user either open payment methods
 * or cancel. If a listener is set, the choice goes to NoPaymentsListener. Both handlers follow the
 * same order: notify the listener, dismiss the clicked dialog, then call dismissByTag with the
 * same literal tag.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class NoPaymentsDialog extends BaseDialogFragment {

    private NoPaymentsListener listener;

    public void setListener(NoPaymentsListener listener) {
        this.listener = listener;
    }

    public interface NoPaymentsListener {
        void onNoPaymentsCancelled();

        void onPaymentsOpened();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Fails fast with the class name when there is no activity to build the dialog with.
        if (getActivity() == null)
            throw new IllegalStateException(String.format("Activity is null in %s", this.getClass().getSimpleName()));

        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.no_payments_available_dialog_msg)
                .setPositiveButton(R.string.nav_item_payments_methods, this::onPaymentsClicked)
                .setNegativeButton(R.string.app_cancel, this::onCancelClicked)
                .create();
    }

    private void onPaymentsClicked(DialogInterface pDialog, int which) {
        if (listener != null)
            listener.onPaymentsOpened();

        pDialog.dismiss();
        // The same literal tag is repeated in onCancelClicked, so a change to it has to be made in
        // both places.
        dismissByTag("NO_PAYMENTS_DIALOG_TAG");
    }

    private void onCancelClicked(DialogInterface pDialog, int which) {
        if (listener != null)
            listener.onNoPaymentsCancelled();

        pDialog.dismiss();
        dismissByTag("NO_PAYMENTS_DIALOG_TAG");
    }
}
