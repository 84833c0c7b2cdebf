/*
 * Warns that no crews were found and offers two ways out: one button asks the listener to open
 * company selection, and cancel reports the address as confirmed. Each handler calls its listener
 * first, when one is set, then dismisses the dialog and calls dismissByTag with the same tag.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class CrewsNotFoundDialog extends BaseDialogFragment {

    private CrewsNotFoundListener listener;

    private void onSelectCompanyClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onSelectCompany();
        }
        dialog.dismiss();
        dismissByTag("CREWS_NOT_FOUND_DIALOG_TAG");
    }

    /**
     * Cancel reports no cancel event; the listener only hears onAddressConfirmed.
     */
    private void onCancelClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAddressConfirmed();
        }
        dialog.dismiss();
        dismissByTag("CREWS_NOT_FOUND_DIALOG_TAG");
    }

    public void setListener(CrewsNotFoundListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.crews_not_found_warning_text_2)
                .setPositiveButton(R.string.activity_taxi_company_select_button, this::onSelectCompanyClicked)
                .setNegativeButton(R.string.app_cancel, this::onCancelClicked)
                .create();
    }

    public interface CrewsNotFoundListener {

        void onSelectCompany();

        void onAddressConfirmed();

    }

}
