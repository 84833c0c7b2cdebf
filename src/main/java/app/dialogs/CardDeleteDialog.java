/*
 * Confirms deleting a card: Yes calls the listener's onCardDeleteConfirmed, and No only dismisses
 * the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class CardDeleteDialog  extends BaseDialogFragment {
    public interface  CardDeleteListener {
        void onCardDeleteConfirmed();
    }

    private CardDeleteListener listener;

    private void onYesClicked(DialogInterface dialog, int id){
        listener.onCardDeleteConfirmed();
    }

    /**
     * Static because it needs nothing but the dialog interface it is handed.
     */
    private static void onNoClicked(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    public void setListener(CardDeleteListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(getActivity() == null) throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));

        // Cancelable is turned off on both the fragment and the builder, so back presses and
        // outside touches do not close it and the user must pick a button.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_card_delete_msg)
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, CardDeleteDialog::onNoClicked)
                .setCancelable(false)
                .create();
    }
}
