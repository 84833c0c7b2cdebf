/*
 * Asks whether to go on with a cancellation that carries a penalty, shows the amount set
 * beforehand, and reports Yes or No to the listener. It keeps the inherited active flag in step
 * with the dialog: true once shown, false after either button, a dismiss or a cancel. The amount
 * and listener live only in fields, so both must be set before onCreateDialog builds the message.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;

public class CancelPenaltyDialog extends CancelableDialog {

    private CancelPenaltyListener listener;

    private double penaltyAmount;

    /**
     * The currency string from PaymentManager is the format pattern and the amount is its
     * argument, so the pattern needs one conversion that takes a double; for example, the pattern
     * %.2f with 150.0 gives 150.00.
     */
    private String formatPenaltyAmount() {
        return String.format(PaymentManager.getInstance().getPaymentCurrency(), penaltyAmount);
    }

    private String buildMessage() {
        if (getContext() != null) {
            return String.format(getContext().getString(R.string.order_cancel_penalty_dialog_title), formatPenaltyAmount());
        } else {
            // Without a context the resource string can't be read, so the alert gets an empty
            // message.
            return "";
        }
    }

    private void onNoClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDeclined();
        }

        active = false;
    }

    private void onYesClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirmed();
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

    public void setListener(CancelPenaltyListener listener) {
        this.listener = listener;
    }

    public void setPenaltyAmount(double amount) {
        penaltyAmount = amount;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(buildMessage())
                .setNegativeButton(R.string.app_no, this::onNoClicked)
                .setPositiveButton(R.string.app_yes, this::onYesClicked);

        Dialog dialog = builder.create();
        dialog.setOnShowListener(this::onDialogShown);
        dialog.setOnDismissListener(this::onDialogDismissed);
        dialog.setOnCancelListener(this::onDialogCancelled);

        return dialog;
    }

    public interface CancelPenaltyListener {

        void onConfirmed();

        void onDeclined();

    }

}
