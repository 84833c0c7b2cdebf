package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.address3.AddressData;
import app.crew.CrewTypeManager;

import mapmodel.GeoPoint2;

import requirementvalues.RequirementValue;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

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

    /**
     * How the order was paid.
     */
    public static class PaymentOptions {
        @SerializedName("payment_type")
        private String paymentType;
        @SerializedName("card_id")
        private String cardId;
        @SerializedName("bonus_sum")
        private double bonusSum;
        @SerializedName("pay_system")
        private PaySystem paySystem;

        public String getPaymentType() {
            return paymentType;
        }

        public String getCardId() {
            return cardId;
        }

        public double getBonusSum() {
            return bonusSum;
        }

        public PaySystem getPaySystem() {
            return paySystem;
        }
    }

    /**
     * Whose order it was.
     */
    public static class Details {
        private final int clientId;

        Details(int clientId) {
            this.clientId = clientId;
        }

        public int getClientId() {
            return clientId;
        }
    }

    @SerializedName("order_id")
    private long orderId;
    @SerializedName("finish_time")
    private String finishTime;
    @SerializedName("crew_group")
    private int crewGroup;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("is_family_member_order")
    private boolean familyMemberOrder;
    @SerializedName("addresses")
    private List<AddressData> addresses;
    @SerializedName("payment")
    private PaymentOptions paymentOptions;
    @SerializedName("attribute_values")
    private List<RequirementValue> requirements;
    @SerializedName("track")
    private List<GeoPoint2> orderTrack;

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

    public Details getHistoryItemDetails() {
        return new Details(clientId);
    }

    public boolean isFamilyMemberOrder() {
        return familyMemberOrder;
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

    public PaymentOptions getPaymentOptions() {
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
     * Where the car went; empty when the server kept no track.
     */
    public ArrayList<GeoPoint2> getOrderTrack() {
        return orderTrack != null ? new ArrayList<>(orderTrack) : new ArrayList<>();
    }
}
