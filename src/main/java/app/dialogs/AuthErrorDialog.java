/*
 * Shows a fixed authentication-error alert with a single button and no listener or callback.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class AuthErrorDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null click handler means the button only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_auth_error)
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .create();
    }

}
