/*
 * Shows an alert that the special transport bundle was canceled, with one OK button that calls the
 * listener's onOkPressed.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class SpecialTransportCanceledDialog extends BaseDialogFragment {
    /**
     * Reuses the listener interface declared in BundleFinishedDialog instead of declaring one of
     * its own.
     */
    private BundleFinishedDialog.BundleFinishedListener listener;

    private void onOkClicked(DialogInterface dialog, int id) {
        if (listener != null) listener.onOkPressed();
    }

    public void setListener(BundleFinishedDialog.BundleFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_bundle_canceled)
                .setPositiveButton(android.R.string.ok, this::onOkClicked).create();
    }
}
