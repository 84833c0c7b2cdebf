/*
 * Tells the user that authentication failed, with one button that reports onWrongAuthConfirmed to
 * the listener. It keeps the inherited active flag true while the window is shown and false after
 * the click, on dismissal and on cancel. Dismissal and cancel also call the fragment's own
 * dismiss, so the fragment goes away however the window closes.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Диалог, уведомляющий о том, что пользователь не прошёл аутентификацию
 */
public class WrongAuthDialog extends CancelableDialog {
    private WrongAuthListener listener;

    /**
     * active is cleared in the click handler, and the dismiss listener clears it again afterwards.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onWrongAuthConfirmed();
        }
        active = false;
    }

    private void onDialogShown(DialogInterface dialogInterface) {
        active = true;
    }

    /**
     * Closing the window by any path also dismisses the fragment.
     */
    private void onDialogDismissed(DialogInterface dialogInterface) {
        active = false;
        this.dismiss();
    }

    private void onDialogCancelled(DialogInterface dialogInterface) {
        active = false;
        this.dismiss();
    }

    public void setListener(WrongAuthListener listener) {
        this.listener = listener;
    }

    public interface WrongAuthListener {
        void onWrongAuthConfirmed();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            throw new IllegalStateException(
                    String.format("Activity is null in %s", getClass().getSimpleName())
            );
        }

        // The only button is the positive one, so a back press reaches onDialogCancelled instead
        // of onOkClicked, and the listener is not told.
        Dialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.wrong_auth_dialog_msg)
            .setPositiveButton(R.string.error_dialog_service_temporarily_unavailable_msg, (dialog1, which) -> onOkClicked(dialog1, which))
            .create();
        dialog.setOnShowListener(dialog1 -> onDialogShown(dialog1));
        dialog.setOnDismissListener(dialog1 -> onDialogDismissed(dialog1));
        dialog.setOnCancelListener(dialog12 -> onDialogCancelled(dialog12));

        return dialog;
    }
}
