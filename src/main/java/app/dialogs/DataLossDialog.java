/*
 * Warns that data will be lost and asks whether to go on. Only the positive answer reaches the
 * optional listener; Cancel has a null handler and just closes the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class DataLossDialog extends BaseDialogFragment {

    private DataLossListener listener;

    /**
     * Joins the two resource strings with one space, notify text first and then the question, so
     * "A" and "B" become "A B".
     */
    private String buildMessage() {
        String notifyMessage = getString(R.string.data_loss_dialog_msg_notify);
        String continueQuestion = getString(R.string.data_loss_dialog_msg_continue);
        return String.format("%1$s %2$s", notifyMessage, continueQuestion);
    }

    /**
     * AlertDialog dismisses itself after this handler runs, so no dismiss call is needed.
     */
    private void onYesClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onYesPressed();
        }
    }

    public void setListener(DataLossListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_loss_dialog_title)
                .setMessage(buildMessage())
                .setPositiveButton(R.string.activity_taxi_company_select_button, this::onYesClicked)
                .setNegativeButton(R.string.app_cancel, null);

        return builder.create();
    }

    public interface DataLossListener {

        void onYesPressed();

    }

}
