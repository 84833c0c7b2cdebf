/*
 * Shows an error alert with one button that calls the listener's onErrorConfirmed; the AlertDialog
 * closes itself when the button is pressed.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class UnableToCancelOrderDialog extends BaseDialogFragment {
    public interface UnableToCancelOrderListener {
        void onErrorConfirmed();
    }

    private UnableToCancelOrderListener listener;

    private void onOkClicked(DialogInterface dialog, int id) {
        if(listener != null){
            listener.onErrorConfirmed();
        }
    }

    public void setListener(UnableToCancelOrderListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs an attached activity for the builder's context and throws otherwise.
        if(getActivity() == null) throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.select_crew_activity_launch_type_error_dialog_msg)
                .setPositiveButton(R.string.error_dialog_service_temporarily_unavailable_msg, this::onOkClicked)
                .create();
    }
}
