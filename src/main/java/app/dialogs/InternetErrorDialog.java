/*
 * Tells the user there is no internet connection. A call button is offered only when a phone
 * number is stored for the current VTM; the OK button is always present. Each button notifies
 * InternetErrorListener, dismisses the dialog, and also calls dismissByTag with a fixed tag.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.zones.VtmInfo;

import ru.zenrenix.taxophone.R;

import auth.AuthStorage;

import vtm.VtmGroupProvider;

import base.BaseDialogFragment;

public class InternetErrorDialog extends BaseDialogFragment {

    public interface InternetErrorListener {
        void onCall();
        void onOk();
    }

    private InternetErrorListener listener;

    /**
     * The listener runs before dismissal, so it is called while the dialog is still attached.
     */
    private void onCallClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCall();
        }
        dialog.dismiss();
        dismissByTag("INTERNET_CONNECTION_ERROR_DIALOG");
    }

    private void onOkClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onOk();
        }
        dialog.dismiss();
        dismissByTag("INTERNET_CONNECTION_ERROR_DIALOG");
    }

    /**
     * True only for a non-null, non-empty phone; the VTM is passed as returned, even if null.
     */
    private boolean hasPhoneNumber() {
        VtmInfo currentVtm = VtmGroupProvider.getInstance().getCurrentVtm();
        String phone = AuthStorage.getInstance().getPhone(currentVtm);
        return !TextUtils.isEmpty(phone);
    }

    public void setListener(InternetErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.finish_order_activity_payment_failure_title);
            builder.setMessage(R.string.no_internet_connection);
            // The phone check is made once, when the dialog is built; a number stored later does
            // not add the button until the dialog is recreated.
            if (hasPhoneNumber()) {
                builder.setPositiveButton(R.string.call_and_exit_dialog_call_btn, (dialog, which) -> onCallClick(dialog, which));
            }
            builder.setNegativeButton(R.string.app_error_dialog_btn, (dialog, which) -> onOkClick(dialog, which));
            final Dialog dialog = builder.create();
            return dialog;
        } else {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }
    }
}
