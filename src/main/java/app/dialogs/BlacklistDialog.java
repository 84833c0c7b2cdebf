/*
 * Shows an alert about the account being blacklisted and chooses its buttons from the email and
 * phone that AuthStorage holds for the current VTM, together with the AppSettings email rule.
 * onCreateDialog sets the title and message and picks a label for the neutral action. It then puts
 * the confirm label in the neutral slot or the negative slot, and always puts the neutral-action
 * label in the positive slot. With a listener set, the confirm label always ends in onConfirm and
 * the positive slot in onNeutral.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.zones.VtmInfo;

import ru.zenrenix.taxophone.R;

import settings.AppSettings;

import auth.AuthStorage;

import vtm.VtmGroupProvider;

import base.BaseDialogFragment;

public class BlacklistDialog extends BaseDialogFragment {

    public interface BlacklistListener {
        void onConfirm();
        void onNeutral();
    }

    /**
     * Title, message and both labels are filled in onCreateDialog by the private setters, so they
     * are rebuilt each time the dialog is created.
     */
    private BlacklistListener listener;
    private String title;
    private String message;
    private String confirmText;
    private String neutralText;

    /**
     * True only when a current VTM exists and its stored email passes AuthStorage.isValidEmail;
     * with no VTM it is false.
     */
    private boolean isDriverBlocked() {
        VtmInfo currentVtm = VtmGroupProvider.getInstance().getCurrentVtm();
        if (currentVtm != null) {
            String email = AuthStorage.getInstance().getEmail(currentVtm);
            return AuthStorage.getInstance().isValidEmail(email);
        }
        return false;
    }

    /**
     * True only when settings require an email and the current VTM has none stored (null or
     * empty). With no VTM, or no email requirement, it is false.
     */
    private boolean isEmailMissing() {
        VtmInfo currentVtm = VtmGroupProvider.getInstance().getCurrentVtm();

        if (currentVtm != null) {
            String email = AuthStorage.getInstance().getEmail(currentVtm);
            return AppSettings.getInstance().isEmailRequired() ? TextUtils.isEmpty(email) : false;
        } else {
            return false;
        }
    }

    private void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setListener(BlacklistListener listener) {
        this.listener = listener;
    }

    private void onConfirmClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    /**
     * The neutral action reaches the listener whenever its button is shown.
     */
    private void onNeutralClick(boolean hasPhoneNumber, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onNeutral();
        }
    }

    /**
     * Passes the current VTM to getPhone as returned, even when it is null; the result is true
     * only for a non-null, non-empty phone.
     */
    private boolean hasPhoneNumber() {
        VtmInfo currentVtm = VtmGroupProvider.getInstance().getCurrentVtm();
        String phone = AuthStorage.getInstance().getPhone(currentVtm);
        return phone != null && !phone.isEmpty();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            setTitle(getString(R.string.data_loss_dialog_title));
            setMessage(getString(R.string.blacklist_msg));

            builder.setTitle(title);
            builder.setMessage(message);

            final boolean isPhoneAvailable = hasPhoneNumber();
            setConfirmText(getString(R.string.app_error_dialog_btn));
            // Label priority: a valid stored email wins. Otherwise the call label needs both a
            // phone and no missing required email; otherwise the label is null. Example: if an
            // email is required but empty and a phone is present, isEmailMissing is true, so the
            // label is null.
            if (isDriverBlocked()) {
                setNeutralText(getString(R.string.black_list_email_button_text));
            } else if (!isEmailMissing() && isPhoneAvailable) {
                setNeutralText(getString(R.string.call_and_exit_dialog_call_btn));
            } else {
                setNeutralText(null);
            }

            // The confirm label always comes from a resource, so this branch normally runs. With a
            // phone the label sits in the neutral slot; without one it sits in the negative slot.
            if (!TextUtils.isEmpty(confirmText)) {
                if (isPhoneAvailable) {
                    builder.setNeutralButton(confirmText, (dialog, which) -> onConfirmClick(dialog, which));
                } else {
                    builder.setNegativeButton(confirmText, (dialog, which) -> onCancelClick(dialog, which));
                }
            }
            // AppCompat's AlertDialog hides a button whose text is empty, so when neutralText is
            // null no positive button appears.
            builder.setPositiveButton(neutralText, (dialog, which) -> onNeutralClick(isPhoneAvailable, dialog, which));
            return builder.create();
        } else {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }
    }
}
