/*
 * Asks the user whether to spend bonus points on the current order and reports the answer through
 * BonusHintListener. The amount offered is computed when the dialog is built. It starts from the
 * client's bonus balance capped by the bonus limit, is then capped by the preliminary cost for the
 * current crew type, and is finally rounded down to a multiple of the client's bonus step. Client,
 * order, crew type and payment data come from shared singleton managers, so they must be loaded
 * before the dialog is shown. Every button tells the listener the address is confirmed and then
 * closes the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.payment.PaymentManager;

import clientinfo.ClientInfoProvider;

import base.BaseDialogFragment;

import java.math.BigDecimal;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

public class BonusHintDialog extends BaseDialogFragment {
    public interface BonusHintListener {
        void onAddressConfirmed();
        void onBonusUsed();
        void onBonusSkipped();
    }

    private BonusHintListener listener;

    /**
     * Yields 0 when no client info is loaded, which makes the offered bonus 0. Example: a balance
     * of 500 and a limit of 300 give 300.
     */
    private double getMaxBonusAmount(){
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if(clientInfo != null){
            return Math.min(clientInfo.getBonusBalance(), clientInfo.getBonusLimit());
        } else {
            return 0.0;
        }
    }

    /**
     * Falls back to a step of 1 when no client info is loaded.
     */
    private double getBonusStep() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null) {
            return clientInfo.getBonusStep();
        }
        return 1.0;
    }

    /**
     * The amount is first formatted with the pattern from the payment manager, and that text is
     * then placed into the string resource.
     */
    private String formatMessage(int msgId, double bonusAmount){
        return String.format(getResources().getString(msgId), String.format(
                PaymentManager.getInstance().getPaymentKey(), bonusAmount));
    }

    /**
     * Returns 0 when either the preliminary info or the current crew type is missing, so the bonus
     * then also becomes 0.
     */
    private double getOrderCost() {
        OrderPreliminaryInfo orderInfo = OrderManager.getInstance().getPreliminaryInfo();
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (orderInfo != null && crewType != null) {
            return orderInfo.getCostFor(crewType).getCost();
        }
        return 0.0;
    }

    // Bonus is capped by the order cost and rounded down to a multiple of the step
    private double computeBonus() {
        BigDecimal maxBonus = BigDecimal.valueOf(Math.min(BigDecimal.valueOf(getOrderCost()).doubleValue(), getMaxBonusAmount()));
        BigDecimal bigDecimalStep = BigDecimal.valueOf(getBonusStep());
        BigDecimal bonusAmount;
        // With a positive step, subtracting the remainder rounds down. Example: cost 275, cap 300
        // and step 50 give 275 minus 25, so 250. BigDecimal keeps decimal steps exact: 0.35 with
        // step 0.1 leaves a remainder of 0.05 and yields 0.30. A step of zero or below skips
        // rounding.
        if (bigDecimalStep.doubleValue() > 0.0) {
            BigDecimal remainder = maxBonus.remainder(bigDecimalStep);
            bonusAmount = maxBonus.subtract(remainder);
        } else {
            bonusAmount = BigDecimal.valueOf(maxBonus.doubleValue());
        }
        return bonusAmount.doubleValue();
    }

    private void onYesClicked(DialogInterface dialog, int id){
        if(listener != null) {
            listener.onAddressConfirmed();
            listener.onBonusUsed();
        }
        dialog.dismiss();
        dismissByTag("BONUS_HINT_DIALOG_TAG");
    }

    private void onNoClicked(DialogInterface dialog, int id){
        if(listener != null) {
            listener.onAddressConfirmed();
            listener.onBonusSkipped();
        }
        dialog.dismiss();
        dismissByTag("BONUS_HINT_DIALOG_TAG");
    }

    /**
     * Cancel clears the order token and confirms the address, but reports neither bonus use nor
     * skip.
     */
    private void onCancelClicked(DialogInterface dialog, int id){
        if(listener != null) {
            OrderManager.getInstance().clearOrderToken();
            listener.onAddressConfirmed();
        }
        dialog.dismiss();
        dismissByTag("BONUS_HINT_DIALOG_TAG");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Building needs a live activity; a missing, finishing or destroyed one throws instead of
        // creating the dialog.
        if(getActivity() == null) throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        if(getActivity().isFinishing() || getActivity().isDestroyed()) throw new IllegalStateException(String.format("activity %s is finished", getClass().getSimpleName()));

        BigDecimal bigDecimalAmount = BigDecimal.valueOf(computeBonus());
        String msg = formatMessage(R.string.dialog_bonus_hint_msg, bigDecimalAmount.doubleValue());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(String.format(msg, bigDecimalAmount))
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, this::onNoClicked)
                .setNeutralButton(R.string.app_cancel, this::onCancelClicked).create();
    }

    public void setListener(BonusHintListener listener){
        this.listener = listener;
    }
}
