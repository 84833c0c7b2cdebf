/*
 * Warns that no entrance was entered and lets the user either go enter it or skip it. Both buttons
 * first report onAddressConfirmed, then the callback for their choice, then close the window and
 * call dismissByTag with the same tag. With no listener the buttons only close the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/** диалог, уведомляющий о том, что не введен подъезд */
public class EntranceRequiredDialog extends BaseDialogFragment {

    private EntranceRequiredListener listener;

    private String getEntranceMessage() {
        return getResources().getString(R.string.address_editable_entrance_required_dialog_msg);
    }

    /**
     * Callers see this order: the address is reported as confirmed before entrance input is
     * requested.
     */
    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAddressConfirmed();
            listener.onEnterEntranceRequested();
        }
        dialog.dismiss();
        dismissByTag("EMPTY_ENTRANCE_ERROR_DIALOG_TAG");
    }

    /**
     * Skipping still confirms the address first, then reports onSkipEntrance.
     */
    private void onNegativeClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAddressConfirmed();
            listener.onSkipEntrance();
        }
        dialog.dismiss();
        dismissByTag("EMPTY_ENTRANCE_ERROR_DIALOG_TAG");
    }

    public void setListener(EntranceRequiredListener listener) {
        this.listener = listener;
    }

    public interface EntranceRequiredListener {
        void onEnterEntranceRequested();
        void onAddressConfirmed();
        void onSkipEntrance();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            throw new IllegalStateException(
                    String.format("Activity is null in %s", getClass().getSimpleName())
            );
        }

        // The message is read from resources each time the dialog is created.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(getEntranceMessage())
                .setPositiveButton(R.string.enter_entrance_msg, this::onPositiveClicked)
                .setNegativeButton(R.string.app_error_dialog_btn, this::onNegativeClicked)
                .create();
    }
}
