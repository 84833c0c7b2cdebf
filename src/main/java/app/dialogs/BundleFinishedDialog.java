/*
 * Shows a one-button notice and tells the optional listener when OK is pressed, so the caller can
 * act once the user acknowledges it.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class BundleFinishedDialog extends BaseDialogFragment {

    private BundleFinishedListener listener;

    /**
     * Back or outside taps close the dialog without reaching this handler, so onOkPressed fires
     * only for the button itself.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if(listener != null) {
            listener.onOkPressed();
        }
    }

    public void setListener(BundleFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_bundle_finished)
                .setPositiveButton(android.R.string.ok, this::onOkClicked)
                .create();
    }

    public interface BundleFinishedListener {

        void onOkPressed();

    }

}
