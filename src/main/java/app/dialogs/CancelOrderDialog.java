/*
 * Shows an alert that an order could not be cancelled, with a retry button and a close button. The
 * text comes from setErrorMessage, or from a default string resource when no message was set. The
 * inherited active flag is set true when the window is shown and false on either button, on
 * dismissal and on cancel, so it follows whether the dialog is on screen. Retry only reaches the
 * CancelOrderListener given through setListener.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/** диалог отмены заказа (желание пользователя отменить заказ уже совершено) */
public class CancelOrderDialog extends CancelableDialog {

    private CancelOrderListener listener;
    private String errorMessage;

    /**
     * Null and empty both fall back to the default resource, so setErrorMessage("") shows the
     * default text.
     */
    private String getErrorMessage() {
        if (errorMessage == null || errorMessage.isEmpty()) {
            return getString(R.string.sp_transport_attr_default_error_msg);
        }
        return errorMessage;
    }

    /**
     * No explicit dismiss is needed here, because an AlertDialog closes itself after any of its
     * buttons is clicked.
     */
    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRetryRequested();
        }
        active = false;
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        active = false;
        dialog.dismiss();
    }

    private void onDialogShown(DialogInterface dialogInterface) {
        active = true;
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        active = false;
    }

    private void onDialogCancelled(DialogInterface dialogInterface) {
        active = false;
    }

    public void setErrorMessage(String message) {
        errorMessage = message;
    }

    public void setListener(CancelOrderListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getErrorMessage is read once, while the dialog is built, so setErrorMessage must be
        // called before creation for the text to appear.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(getErrorMessage())
                .setPositiveButton(R.string.sp_transport_attr_error_pos_btn, (dialog1, which) -> onPositiveClicked(dialog1, which))
                .setNegativeButton(R.string.app_error_dialog_btn, (dialog1, which) -> onNegativeClicked(dialog1, which))
                .create();
        // These three listeners keep active in step with whether the window is visible.
        dialog.setOnShowListener(dialog1 -> onDialogShown(dialog1));
        dialog.setOnDismissListener(dialog1 -> onDialogDismissed(dialog1));
        dialog.setOnCancelListener(dialog12 -> onDialogCancelled(dialog12));

        return dialog;
    }

    public interface CancelOrderListener {
        void onRetryRequested();
    }
}
