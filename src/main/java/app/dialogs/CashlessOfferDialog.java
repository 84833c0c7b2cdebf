/*
 * Offers the client a cashless option for their address, with the message text chosen from the
 * client info held by ClientInfoProvider. Either answer first reports the address as confirmed,
 * then reports accept or decline; declining also clears OrderManager's order token. Both handlers
 * close the dialog and then call dismissByTag with the same tag.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import app.order.OrderManager;

import clientinfo.ClientInfoProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class CashlessOfferDialog extends BaseDialogFragment {

    private CashlessOfferListener listener;

    /**
     * Entity clients get the entity text. Any other client gets the family text when they are a
     * family member or own a family that has members, and the individual text otherwise: an owner
     * with no members gets the individual text, a member gets the family text. A null clientInfo
     * returns null.
     */
    private String buildOfferMessage(ClientInfo clientInfo) {
        String message = null;

        if (clientInfo != null) {
            String address = clientInfo.getAddress();

            if (clientInfo.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                message = String.format(getString(R.string.dialog_cashless_offer_entity_msg), address);
            } else if (!clientInfo.isFamilyMember() && (!clientInfo.isFamilyOwner() || !clientInfo.hasFamilyMembers())) {
                message = String.format(getString(R.string.dialog_cashless_offer_individual_msg), address);
            } else {
                message = String.format(getString(R.string.dialog_cashless_offer_family_msg), address);
            }
        }

        return message;
    }

    private void onYesClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAddressConfirmed();
            listener.onAccepted();
        }

        dialog.dismiss();
        dismissByTag("CASHLESS_OFFER_DIALOG_TAG");
    }

    private void onNoClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            // The token is cleared only when a listener is set, inside this check.
            OrderManager.getInstance().clearOrderToken();

            listener.onAddressConfirmed();
            listener.onDeclined();
        }

        dialog.dismiss();
        dismissByTag("CASHLESS_OFFER_DIALOG_TAG");
    }

    public void setListener(CashlessOfferListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(buildOfferMessage(ClientInfoProvider.getInstance().getClientInfo()))
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, this::onNoClicked)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null) {
            // Applied on every resume, so back and outside taps never close the offer.
            getDialog().setCancelable(false);
        }
    }

    public interface CashlessOfferListener {

        void onDeclined();

        void onAccepted();

        void onAddressConfirmed();

    }

}
