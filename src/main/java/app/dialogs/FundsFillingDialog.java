/*
 * Tells the user there are not enough funds to complete the order, and offers to cancel or to add
 * funds. Each button only forwards to the matching FundsFillingListener method. The AlertDialog
 * closes itself on any button click, so with no listener a click just closes it.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Диалог, уведомляющий о том, что недостаточно средств для завершения заказа
 */
public class FundsFillingDialog extends BaseDialogFragment {

    private FundsFillingListener listener;

    /**
     * This is the negative button; the listener decides what cancelling means.
     */
    private void onCancelClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCancelRequested();
        }
    }

    private void onAddFundsClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAddFundsRequested();
        }
    }

    public void setListener(FundsFillingListener listener) {
        this.listener = listener;
    }

    public interface FundsFillingListener {
        void onCancelRequested();
        void onAddFundsRequested();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            throw new IllegalStateException(
                    String.format("Activity is null in %s", getClass().getSimpleName())
            );
        }

        // Neither handler runs when the dialog is cancelled by back press, so the listener hears
        // nothing in that case.
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.funds_filling_dialog_msg)
            .setNegativeButton(R.string.app_error_dialog_btn, (dialog, which) -> onCancelClicked(dialog, which))
            .setPositiveButton(R.string.add_funds_bnt_title, (dialog, which) -> onAddFundsClicked(dialog, which))
            .create();
    }

}
