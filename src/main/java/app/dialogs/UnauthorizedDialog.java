/*
 * Shows a fixed access-forbidden alert whose only button closes it; no listener is attached and
 * nothing is reported back.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class UnauthorizedDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a negative button is set, and its null handler leaves closing to AlertDialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_auth_unauthorized_access_forbidden_msg)
                .setNegativeButton(R.string.app_error_dialog_btn, null)
                .create();
    }

}
