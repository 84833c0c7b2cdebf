/*
 * Tells the user the address is outside the taxi service radius, with one OK button and no title.
 * OK reports onAddressConfirmed to the listener if one is set, then closes the window and calls
 * dismissByTag with its tag. A back-press cancel reports nothing.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class NotInRadiusDialog extends BaseDialogFragment{

    private NotInRadiusListener listener;

    /**
     * The listener is notified before either closing step.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAddressConfirmed();
        }
        dialog.dismiss();
        dismissByTag("NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG");
    }

    public void setListener(NotInRadiusListener listener) {
        this.listener = listener;
    }

    public interface NotInRadiusListener {
        void onAddressConfirmed();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            throw new IllegalStateException(
                    String.format("Activity is null in %s", getClass().getSimpleName())
            );
        }

        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.not_in_radius_of_taxi)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> onOkClicked(dialog, which))
                .create();
    }
}
