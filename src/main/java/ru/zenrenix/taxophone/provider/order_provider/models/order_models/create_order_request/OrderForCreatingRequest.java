/*
 * Builds the body of a create-order request from a draft Order2, which Gson then writes under the
 * SerializedName keys. The constructor copies the draft's route, time, comment, flight number,
 * passenger name and estimated cost into final fields. The setters fill in the tariff, car, dial
 * phone, payment, bonus, codes, partner and client afterwards. They must be called before the
 * object is serialized, and nothing checks that any of them was.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.address3.AddressBeforeCreating;
import app.address3.AddressData;
import app.order2.Order2;

/**
 * A new order as the order server takes it: the draft's route (details in the titles), time,
 * comment and passenger, with the tariff, car, payment, bonus, promo and referral codes added.
 */
public class OrderForCreatingRequest {

    /**
     * The payment the server takes by itself at the end of the trip: a card, Google Pay or QR.
     */
    public static class AutoPaymentForCreating {
        @SerializedName("card_id")
        private final String cardId;
        @SerializedName("transaction_mode")
        private final String transactionMode;
        @SerializedName("pay_system")
        private final String paySystem;

        /**
         * The values are stored as given, without checks, and the fields are final, so an instance
         * cannot change after it is passed to setAutoPayment.
         */
        public AutoPaymentForCreating(String cardId, String transactionMode, String paySystem) {
            this.cardId = cardId;
            this.transactionMode = transactionMode;
            this.paySystem = paySystem;
        }
    }

    /**
     * Final and filled only by the constructor, so the route has the draft's points in the draft's
     * order, minus any null entries.
     */
    @SerializedName("addresses")
    private final List<AddressData> addresses = new ArrayList<>();
    /**
     * Null for an order placed for now; otherwise it holds the draft's time string. is_prior below
     * is always the reverse of isTimeNow.
     */
    @SerializedName("source_time")
    private final String sourceTime;
    @SerializedName("is_prior")
    private final boolean prior;
    @SerializedName("comment")
    private final String comment;
    @SerializedName("flight_number")
    private final String flightNumber;
    @SerializedName("client_name")
    private final String clientName;
    /**
     * Copied once from the draft's estimate, so a later change to the draft's estimate does not
     * reach this request.
     */
    @SerializedName("preliminary_cost")
    private final double preliminaryCost;
    /**
     * Boxed, so it stays null until setCrewGroup is called, while primitive fields such as
     * cashless always carry a value (false when unset).
     */
    @SerializedName("crew_group")
    private Integer crewGroup;
    @SerializedName("crew_id")
    private Integer crewId;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @SerializedName("is_cashless")
    private boolean cashless;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    /**
     * Boxed like crewGroup, so it stays null until setBonusSum is called, unlike the primitive
     * flags around it.
     */
    @SerializedName("bonus_sum")
    private Double bonusSum;
    @SerializedName("auto_payment")
    private AutoPaymentForCreating autoPayment;
    @SerializedName("promo_code")
    private String promoCode;
    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("partner_id")
    private String partnerId;
    @SerializedName("partner_internal_code")
    private String partnerInternalCode;
    @SerializedName("need_custom_validate")
    private boolean needCustomValidate;
    @SerializedName("client_id")
    private Integer clientId;

    public OrderForCreatingRequest(Order2 draft) {
        for (AddressBeforeCreating address : draft.getAddresses()) {
            // Null points in the draft are skipped rather than sent. For example, draft points [A,
            // null, B] give addresses [A, B].
            if (address != null) {
                addresses.add(new AddressData(address, true));
            }
        }
        // For a timed order (isTimeNow false) the time string is kept and prior is true; for an
        // order placed now the time is null and prior is false.
        sourceTime = draft.isTimeNow() ? null : draft.getOrderTimeString();
        prior = !draft.isTimeNow();
        comment = draft.getComment();
        flightNumber = draft.getFlightNumber();
        clientName = draft.getPassengerName();
        // Without a preliminary estimate the cost falls back to 0 instead of failing on the null
        // info.
        preliminaryCost = draft.getPreliminaryInfo() != null ? draft.getPreliminaryInfo().getCost() : 0d;
    }

    /**
     * The estimate the client saw; 0 without one.
     */
    public double getPreliminaryCost() {
        return preliminaryCost;
    }

    /**
     * The int is boxed into the Integer field; once set, this setter cannot put the field back to
     * null.
     */
    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    /**
     * Like the crew setters, this takes a primitive, so once called the field can no longer be
     * null.
     */
    public void setBonusSum(double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public void setAutoPayment(AutoPaymentForCreating autoPayment) {
        this.autoPayment = autoPayment;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPartnerInternalCode(String partnerInternalCode) {
        this.partnerInternalCode = partnerInternalCode;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    /**
     * Unlike the crew setters, this takes an Integer, so passing null clears a client id set
     * earlier.
     */
    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }
}
