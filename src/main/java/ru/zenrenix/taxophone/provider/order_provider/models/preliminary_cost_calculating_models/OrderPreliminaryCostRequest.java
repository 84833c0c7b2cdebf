/*
 * Collects through setters what an estimate request carries, and Gson writes it under the
 * SerializedName keys. Nothing is set by a constructor, so any field left unset goes out as null,
 * false or absent. Two setters convert their input: setOrderTime formats a Date through
 * DateParser, and setAddresses takes a list of any AddressBase subtype. isDepartureExists reads
 * that list back to tell whether the route has a start with coordinates.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import app.address3.AddressBase;
import app.util.DateParser;

/**
 * What the order server needs to estimate an order: its route, time, tariff, payment and promo
 * code.
 */
public class OrderPreliminaryCostRequest {
    /** Untyped so that Gson writes each point as what it is, not as the abstract AddressBase. */
    @SerializedName("addresses")
    private List<?> addresses;
    /**
     * Set separately from orderTime; nothing here keeps the two consistent.
     */
    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;
    @SerializedName("source_time")
    private String orderTime;
    @SerializedName("comment")
    private String comment;
    @SerializedName("crew_group_id")
    private Integer crewGroupId;
    /**
     * Can be set together with crewGroupId; each setter fills only its own field.
     */
    @SerializedName("crew_groups_ids")
    private List<Integer> crewGroupsIds;
    @SerializedName("client_id")
    private Integer clientId;
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("is_cashless")
    private boolean cashless;
    @SerializedName("promo_code")
    private String promoCode;
    @SerializedName("need_route")
    private boolean needRoute;
    @SerializedName("need_estimated_source_time")
    private boolean needEstimatedSourceTime;

    public void setAddresses(List<? extends AddressBase> addresses) {
        // Stores the caller's list itself, not a copy, so later changes to that list show in the
        // request.
        this.addresses = addresses;
    }

    /**
     * The route starts at a point with coordinates.
     */
    public boolean isDepartureExists() {
        // Returns false for a null list, an empty list or a null first point before the cast. The
        // cast holds because setAddresses accepts only AddressBase lists. For example, [point with
        // coordinates, …] gives true, and [null, B] gives false.
        return addresses != null && !addresses.isEmpty() && addresses.get(0) != null
                && ((AddressBase) addresses.get(0)).hasCoordinates();
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public void setOrderTime(Date orderTime) {
        // A null Date clears the time instead of formatting it.
        this.orderTime = orderTime != null ? DateParser.format(orderTime) : null;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroupId(Integer crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewGroupsIds(List<Integer> crewGroupsIds) {
        this.crewGroupsIds = crewGroupsIds;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setNeedRoute(boolean needRoute) {
        this.needRoute = needRoute;
    }

    public void setNeedEstimatedSourceTime(boolean needEstimatedSourceTime) {
        this.needEstimatedSourceTime = needEstimatedSourceTime;
    }
}
