/*
 * Asks a yes/no question and reports only a Yes answer, through the optional listener set with
 * setListener. No has a null handler, so it just closes the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class BundleCloseWarningDialog extends BaseDialogFragment {

    private BundleCloseWarningListener listener;

    /**
     * AlertDialog dismisses itself after this handler, and when no listener is set the press is a
     * plain close.
     */
    private void onYesClicked(DialogInterface dialog, int which) {
        if(listener != null) {
            listener.onCloseConfirmed();
        }
    }

    public void setListener(BundleCloseWarningListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.special_transport_close_unable_to_cancel_bundle_warning_title)
                .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg)
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, null)
                .create();
    }

    public interface BundleCloseWarningListener {

        void onCloseConfirmed();

    }

}
