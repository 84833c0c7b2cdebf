/*
 * Shows an alert with a single negative button about a deprecated app version. Pressing the button
 * passes the acknowledgement to DeprecatedVersionListener.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class DeprecatedVersionDialog extends BaseDialogFragment {
    private DeprecatedVersionListener listener;

    public interface DeprecatedVersionListener {
        void onDeprecatedAcknowledged();
    }

    public void setListener(DeprecatedVersionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Fails fast with the class name when no activity hosts the fragment, since the builder
        // needs one as its context.
        if (getActivity() == null)
            throw new IllegalStateException(String.format("Activity is null in %s", this.getClass().getSimpleName()));

        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.deprecated_version_dialog_message)
                .setNegativeButton(R.string.deprecated_version_dialog_negative_btn, this::onNegativeClicked)
                .create();
    }

    /**
     * The listener is called without a null check, so setListener must be called before the button
     * can be pressed.
     */
    private void onNegativeClicked(DialogInterface pDialog, int which) {
        listener.onDeprecatedAcknowledged();
    }
}
