/*
 * Shows the draft order's time in two forms and asks yes or no. The first form is
 * TimeProvider.formatTime of the order time; the second is formatLocalTime of the order's time
 * zone info. Both answers call onAddressConfirmed on TimezoneListener, and only yes also calls
 * onAcknowledged. Each answer then closes the dialog and calls dismissByTag with a fixed tag.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.order2.Order2;

import app.order.OrderManager;

import time.TimeProvider;

import ni.PriceInfo;

import ru.zenrenix.taxophone.R;

import base.BaseDialogFragment;

public class TimezoneWarningDialog extends BaseDialogFragment {

    public interface TimezoneListener {
        void onAddressConfirmed();
        void onAcknowledged();
    }

    private TimezoneListener listener;

    /**
     * Returns an empty message when there is no draft, or the draft has no time zone info, so the
     * dialog still builds with an empty message.
     */
    private String buildWarningMessage() {

        final Order2 order = OrderManager.getInstance().getDraft();
        if (order == null) {
            return "";
        }

        final PriceInfo priceInfo = order.getTimeZone();
        if (priceInfo == null) {
            return "";
        }

        final TimeProvider tp = TimeProvider.getInstance();

        // The first placeholder gets this service time and the second gets the local time; true is
        // passed to formatTime as is.
        final String serviceFormattedTime = tp.formatTime(order.getOrderTime(), true);
        final String orderFormattedTime = tp.formatLocalTime(priceInfo);

        return String.format(getString(R.string.timezone_dialog_warning_mgs), serviceFormattedTime, orderFormattedTime);
    }

    /**
     * Order matters: onAddressConfirmed always runs before onAcknowledged.
     */
    private void onYesClick(DialogInterface dialog, int i) {
        if (listener != null) {
            listener.onAddressConfirmed();
            listener.onAcknowledged();
        }
        dialog.dismiss();
        dismissByTag("TIMEZONE_WARNING_DIALOG_TAG");
    }

    /**
     * No only confirms the address and skips the acknowledgement.
     */
    private void onNoClick(DialogInterface dialog, int i) {
        if (listener != null) {
            listener.onAddressConfirmed();
        }
        dialog.dismiss();
        dismissByTag("TIMEZONE_WARNING_DIALOG_TAG");
    }

    public void setListener(TimezoneListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() != null) {
            // The message is built once here, so changes to the draft after creation are not
            // shown.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_confirmation_title)
                    .setMessage(buildWarningMessage())
                    .setPositiveButton(R.string.app_yes, (dialog, i) -> onYesClick(dialog, i))
                    .setNegativeButton(R.string.app_no, (dialog, i) -> onNoClick(dialog, i))
                    .create();
        } else {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }
    }
}
