package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

import settings.AppSettings;

import vtm.VtmGroupProvider;

/**
 * A card sent to the payment gate for binding, for the signed-in user and the current company.
 * Its non-transient fields are the gate's attributes; a card without a number is typed into the
 * gate's own web form. The gate's answer fills in the authorization to confirm.
 */
public class CardForGate extends CardData {
    private String number;
    private String holder;
    private String expiry;
    private String cvv;
    private String phone = AppSettings.getInstance().getUserPhone();
    @SerializedName("taxi_id")
    private String taxiId = VtmGroupProvider.getInstance().getVtmKey();

    private transient String authorizationId;
    private transient String authorizationType;
    private transient String authorizationPath;

    public CardForGate(String number, String holder, String expiry, String cvv) {
        this.number = number;
        this.holder = holder;
        this.expiry = expiry;
        this.cvv = cvv;
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    /** "amount" (a code typed in) or "web_form". */
    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public String getAuthorizationType() {
        return authorizationType;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }
}
