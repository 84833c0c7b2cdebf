/*
 * Shows an alert that the app may not be used, with one button that reports the acknowledgement to
 * an optional listener, which setListener must supply before the button is pressed.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class AppNotAllowedDialog extends BaseDialogFragment {

    private AppNotAllowedListener listener;

    /**
     * Runs for the positive button. AlertDialog closes itself after the handler, so no dismiss is
     * needed here, and with no listener set the press only closes the dialog.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    public void setListener(AppNotAllowedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_mobile_app_not_allowed)
                .setPositiveButton(R.string.app_error_dialog_btn, this::onOkClicked);

        return builder.create();
    }

    public interface AppNotAllowedListener {

        void onConfirm();

    }

}
