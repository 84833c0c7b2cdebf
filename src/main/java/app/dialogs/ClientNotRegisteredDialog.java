/*
 * Shows an alert that the client is not registered, with one button that calls the listener's
 * onConfirm; AlertDialog closes itself on that click.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class ClientNotRegisteredDialog extends BaseDialogFragment {
    public interface ClientNotRegisteredListener {
        void onConfirm();
    }

    private ClientNotRegisteredListener listener;

    private void onOkClicked(DialogInterface dialog, int id) {
        if(listener != null) listener.onConfirm();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws when no activity is attached, since the builder needs its context.
        if(getActivity() == null) throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_client_not_registered_error)
                .setPositiveButton(R.string.app_error_dialog_btn, this::onOkClicked)
                .create();
    }
}
