package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.address3.AddressData;
import app.crew.CrewTypeManager;

import clientinfo.ClientInfoProvider;

import crew.Crew;

import mapmodel.GeoPoint2;

import requirements.RequirementsManager;

import requirementvalues.RequirementValue;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A past order as the history list shows it: the route, when it finished, the tariff, how it was
 * paid and the options it had.
 */
public class OrdersHistoryItem {

    public enum PaySystem {
        @SerializedName("card") CARD,
        @SerializedName("gpay") GOOGLE_PAY,
        @SerializedName("apple_pay") APPLE_PAY,
        @SerializedName("qr") QR
    }

    @SerializedName("order_id")
    private long orderId;
    @SerializedName("finish_time")
    private String finishTime;
    @SerializedName("crew_group")
    private int crewGroup;
    @SerializedName("state")
    private String state;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("cancel_reason")
    private String cancelReason;
    @SerializedName("is_family_member_order")
    private boolean familyMemberOrder;
    @SerializedName("is_family_owner_order")
    private boolean familyOwnerOrder;
    @SerializedName("crew")
    private Crew assignedCrew;
    @SerializedName("addresses")
    private List<AddressData> addresses;
    @SerializedName("payment")
    private HistoryPaymentOptions paymentOptions;
    @SerializedName("attribute_values")
    private List<RequirementValue> requirements;
    @SerializedName("track")
    private List<GeoPoint2> orderTrack;

    /** What the order's state adds: the client's feedback; loaded when detailsLoaded. */
    private transient Feedback feedback;
    private transient boolean detailsLoaded;

    public long getOrderId() {
        return orderId;
    }

    /**
     * "yyyyMMddHHmmss".
     */
    public String getFinishTime() {
        return finishTime;
    }

    /**
     * The order's tariff among the ones known now; null when it is gone.
     */
    public CrewType getCrewGroup() {
        return CrewTypeManager.getInstance().getCrewTypeById(crewGroup);
    }

    public HistoryItemDetails getHistoryItemDetails() {
        return new HistoryItemDetails(clientId, crewGroup, cancelReason, assignedCrew != null ? assignedCrew.getCarInfo() : null);
    }

    public boolean isFamilyMemberOrder() {
        return familyMemberOrder;
    }

    /**
     * A family member's order that the user, the family's owner, paid for.
     */
    public boolean isFamilyOwnerOrder() {
        return familyOwnerOrder;
    }

    /**
     * The user's own order, outside any family.
     */
    public boolean isNormalOrder() {
        return !familyMemberOrder && !familyOwnerOrder;
    }

    public boolean isFinished() {
        return "finished".equals(state);
    }

    public boolean isAborted() {
        return "aborted".equals(state);
    }

    /**
     * The car that took the order; null when none did.
     */
    public Crew getAssignedCrew() {
        return assignedCrew;
    }

    /**
     * The tips option of the order's tariff; null when it has none.
     */
    public Requirement getTipsRequirement() {
        return RequirementsManager.getInstance().getTipsRequirement(getCrewGroup());
    }

    public AddressData getDepartureAddress() {
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    /**
     * The last point, when the route has more than one.
     */
    public AddressData getArrivalAddress() {
        return addresses != null && addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    /**
     * The points between the first and the last; empty, never null.
     */
    public List<AddressData> getStopsAddress() {
        List<AddressData> stops = new ArrayList<>();
        if (addresses != null && addresses.size() > 2) {
            stops.addAll(addresses.subList(1, addresses.size() - 1));
        }
        return stops;
    }

    public HistoryPaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public boolean isGooglePayUsed() {
        return paymentOptions != null && paymentOptions.getPaySystem() == PaySystem.GOOGLE_PAY;
    }

    public boolean isApplePayUsed() {
        return paymentOptions != null && paymentOptions.getPaySystem() == PaySystem.APPLE_PAY;
    }

    public List<RequirementValue> getRequirements() {
        return requirements;
    }

    /**
     * The order's options as the detail screen lists them: a name, with its value when it has one
     * other than on or off; options switched off and those its tariff does not offer are left out.
     */
    public List<String> getRequirementsList() {
        List<String> texts = new ArrayList<>();
        if (requirements == null) {
            return texts;
        }
        List<Requirement> known = RequirementsManager.getInstance().getRequirements(getCrewGroup());
        for (RequirementValue value : requirements) {
            Requirement requirement = value.findRequirement(known);
            if (requirement == null || Boolean.FALSE.equals(value.getBoolValue())) {
                continue;
            }
            String shown = value.getStrValue() != null ? value.getStrValue()
                    : value.getNumValue() != null ? new DecimalFormat("0.##").format(value.getNumValue()) : null;
            texts.add(shown != null ? requirement.getName() + ": " + shown : requirement.getName());
        }
        return texts;
    }

    /**
     * Where the car went; empty when the server kept no track.
     */
    public ArrayList<GeoPoint2> getOrderTrack() {
        return orderTrack != null ? new ArrayList<>(orderTrack) : new ArrayList<>();
    }

    /**
     * The details of the order's state were loaded (setDetails) and not dropped since.
     */
    public boolean isDetailsLoaded() {
        return detailsLoaded;
    }

    /**
     * Takes the car, the feedback and, when it has one, the track from the order's state.
     */
    public void setDetails(OrderForStateResponse state) {
        if (state.getSourcePoint() != null) {
            assignedCrew = state.getSourcePoint();
        }
        feedback = state.getFeedback();
        if (state.getRoute() != null && state.getRoute().length > 0) {
            orderTrack = Arrays.asList(state.getRoute());
        }
        detailsLoaded = true;
    }

    public void clearDetails() {
        detailsLoaded = false;
    }

    /**
     * The client's rating, comment and photos; null before the details are loaded or when the
     * order was not rated.
     */
    public Feedback getFeedback() {
        return feedback;
    }

    public boolean isCardPayUsed() {
        return paymentOptions != null && paymentOptions.getPaySystem() == PaySystem.CARD;
    }

    public boolean isQrPayUsed() {
        return paymentOptions != null && paymentOptions.getPaySystem() == PaySystem.QR;
    }

    /** The name of the account the order was paid from; null when the user has no such account now. */
    public String getClientName() {
        ClientInfo client = ClientInfoProvider.getInstance().findClient(clientId);
        return client != null ? client.getName() : null;
    }

    /** The value among the given ones that is for the requirement; null when none is. */
    public static RequirementValue getTheSameRequirementForState(List<RequirementValue> values, Requirement requirement) {
        for (RequirementValue value : values) {
            if (value != null && value.matches(requirement)) {
                return value;
            }
        }
        return null;
    }
}
