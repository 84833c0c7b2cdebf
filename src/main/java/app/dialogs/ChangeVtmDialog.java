/*
 * Asks the user to confirm a change and calls ChangeVtmListener.onConfirmed from the positive
 * button of an AlertDialog; the cancel button only dismisses.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class ChangeVtmDialog extends BaseDialogFragment {

    private ChangeVtmListener listener;

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public void setListener(ChangeVtmListener listener) {
        this.listener = listener;
    }

    // ===========================================================
    // Events
    // ===========================================================

    private void onConfirmClick(DialogInterface dialog, int which) {
        // There is no null check here, so setListener must be called before the user can press
        // confirm.
        listener.onConfirmed();
    }

    /**
     * Static because it needs no fragment state; it closes the dialog without telling the
     * listener.
     */
    private static void onCancelClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity is passed unchecked, so the fragment must be attached when the dialog is
        // built.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_change_vtm_title);
        builder.setMessage(R.string.dialog_change_vtm_msg);
        builder.setPositiveButton(R.string.dialog_change_vtm_btn, this::onConfirmClick);
        builder.setNegativeButton(R.string.app_cancel, ChangeVtmDialog::onCancelClick);
        return builder.create();
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public interface ChangeVtmListener {
        void onConfirmed();
    }
}
