/*
 * Shows a fixed alert built from two string resources, with the platform OK as its only button; no
 * callback is attached, so pressing OK just closes it and nothing is reported back.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class BundleCancelErrorDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_msg)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

}
