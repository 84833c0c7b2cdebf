/*
 * Base activity that turns PromoManager's referral status into warning dialogs and moves the
 * addresses and crew type carried by the partner code into the order draft. checkReferralStatus
 * returns false for every status it lists and shows a warning for each of them except
 * REF_NOT_OPENED_FROM_LINK. Any other status returns true.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;

import app.address3.AddressBeforeCreating;

import app.crew.CrewTypeManager;

import app.order.OrderManager;

import partner.PartnerCode;

import promo.PromoManager;

public class ReferralLinkActivity extends AppCompatActivity {

    private static void dismissDialog(DialogInterface dialog, @SuppressWarnings("unused") int witch) {
        dialog.dismiss();
    }

    private void openAuthFromDialog(DialogInterface dialog, @SuppressWarnings("unused") int witch) {
        dialog.dismiss();
        AuthActivity.start(this);
    }

    protected void showReferralWarning(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(message)
                .setPositiveButton(R.string.app_ok, ReferralLinkActivity::dismissDialog);
        // The neutral sign-in button is added only when the message equals the need-auth text,
        // which is the text the REF_NOT_AUTH case passes in.
        if (message.equals(getString(R.string.activity_referral_link_warning_need_auth))) {
            builder.setNeutralButton(R.string.activity_referral_link_warning_need_auth_btn, this::openAuthFromDialog);
        }
        builder.create().show();

    }

    /**
     * Проверка статуса реферальной ссылки.
     *
     * @return true, если ссылка принята или статус неизвестен.
     */
    protected boolean checkReferralStatus() {
        // For example, REF_ALREADY_USED shows the already-used text with the referral code filled
        // in and returns false. An unlisted status returns true with no dialog.
        switch (PromoManager.getInstance().getReferralStatus()) {
            case "REF_NOT_OPENED_FROM_LINK":
                return false;
            case "REF_NOT_AUTH":
                showReferralWarning(getString(R.string.activity_referral_link_warning_need_auth));
                return false;
            case "REF_WRONG_VTM":
                showReferralWarning(PromoManager.getInstance().getWrongVtmMessage(this));
                return false;
            case "REF_ALREADY_USED":
                showReferralWarning(getString(R.string.activity_referral_link_warning_already_used, PromoManager.getInstance().getReferralCode()));
                return false;
        }
        return true;
    }

    protected void syncPendingData() {
        PartnerCode partnerCode = PromoManager.getInstance().getPartnerCode();
        // Each address is applied only when it is present and valid, then cleared from the partner
        // code so a later call does not apply it again. The start address fills both the draft
        // start and the pickup; the finish address goes to address slot 1.
        AddressBeforeCreating pendingStart = partnerCode.getStartAddress();
        if (pendingStart != null && pendingStart.isValid()) {
            OrderManager.getInstance().setDraftStart(pendingStart);
            OrderManager.getInstance().setPickupAddress(pendingStart);
            partnerCode.setStartAddress(null);
        }
        AddressBeforeCreating pendingFinish = partnerCode.getFinishAddress();
        if (pendingFinish != null && pendingFinish.isValid()) {
            OrderManager.getInstance().setAddress(1, pendingFinish);
            partnerCode.setFinishAddress(null);
        }
        // The crew type is selected on every call, whether or not any address was applied.
        CrewTypeManager.getInstance().selectCrewType(partnerCode.getCrewType());
    }
}
