/*
 * Shows a one-button alert whose message states the client's balance, read from ClientInfoProvider
 * while the dialog is built. Pressing the button calls
 * CashlessInsufficientFundsListener.onConfirmed if a listener is set.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import clientinfo.ClientInfoProvider;

public class CashlessInsufficientFundsDialog extends BaseDialogFragment {

    private CashlessInsufficientFundsListener listener;

    public interface CashlessInsufficientFundsListener {
        void onConfirmed();
    }

    public void setListener(CashlessInsufficientFundsListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The builder needs a host activity as its context, so the fragment fails fast with its
        // class name instead of passing null.
        if (getActivity() == null)
            throw new IllegalStateException(String.format("Activity is null in %s", this.getClass().getSimpleName()));

        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(getInsufficientFundsMessage())
                .setPositiveButton(R.string.app_error_dialog_btn, this::onOkClicked)
                        .create();
    }

    /**
     * Formats the balance into the cashless_insufficient_funds_msg resource, so that format string
     * needs one placeholder matching getBalance's type. Without client info the returned text is
     * empty.
     */
    private String getInsufficientFundsMessage() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        String sum = "";

        if(clientInfo != null)
            sum = String.format(getResources().getString(R.string.cashless_insufficient_funds_msg), clientInfo.getBalance());

        return sum;
    }

    private void onOkClicked(DialogInterface pDialog, int which) {
        // No dismiss call is needed here, because the positive button of an AlertDialog closes it
        // after this handler runs.
        if (listener != null)
            listener.onConfirmed();
    }
}
