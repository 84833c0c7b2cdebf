/*
 * Asks the user to confirm removing an arrival address and hands its position to the listener on
 * Yes; the position arrives in the fragment arguments.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class ArrivalAddressDeleteDialog extends BaseDialogFragment {

    private ArrivalAddressDeleteListener listener;

    /**
     * Receives the index captured in onCreateDialog, so the value always comes from the arguments
     * read at creation.
     */
    private void onDeleteConfirmed(final int index, DialogInterface dialog, int which) {
        listener.onArrivalAddressDelete(index);
    }

    private static void onNoClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public void setListener(ArrivalAddressDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Bundle.getInt yields 0 when the key is absent, so the caller must put the index under
        // exactly this key.
        final int index = args.getInt("ARRIVAL_ADDRESS_DELETE_INDEX");

        // Built not cancelable, so back and outside taps do nothing and only Yes or No close it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.dialog_arrival_address_delete_msg)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> onDeleteConfirmed(index, dialog, which))
                .setNegativeButton(R.string.app_no, ArrivalAddressDeleteDialog::onNoClicked)
                .setCancelable(false)
                .create();
    }

    public interface ArrivalAddressDeleteListener {

        void onArrivalAddressDelete(int index);

    }

}
