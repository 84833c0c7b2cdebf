/*
 * Holds an order's state as Gson reads it from the server's JSON under the SerializedName keys,
 * and most getters return a field as it came. A few getters derive their result instead:
 * getFromAddress picks the first route point, getAssignedCrewId and getCarModel read through the
 * crew, and getFeedback builds a new Feedback from the rating, text and photos. Three values are
 * set after reading: setRoute replaces the route, setVtmKey the key, and setTripTime the transient
 * trip time, which Gson neither reads nor writes. needsTripTime tells when that time is still to
 * be counted.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.address3.AddressData;

import cost.OrderCostInfo;

import crew.Crew;

import mapmodel.GeoPoint2;

import ni.PriceInfo;

import route.Destination;

import requirementvalues.RequirementValue;

/**
 * An order's state as the order server sends it: its route, its car, its cost, how it is paid and
 * what the client said about it.
 */
public class OrderForStateResponse {

    /**
     * Whose order it is: the client's own, or one of a family account's.
     */
    public enum Ownership {
        /**
         * The string values map to these constants; with Gson's enum handling, a value not in this
         * list reads as null.
         */
        @SerializedName("normal") NORMAL,
        @SerializedName("family_owner") FAMILY_OWNER,
        @SerializedName("family_member") FAMILY_MEMBER
    }

    /**
     * Whether the server has counted the cost yet.
     */
    public static class Calculation {
        /**
         * False when the server sends no calculated key.
         */
        @SerializedName("calculated")
        private boolean calculated;

        public boolean isCalculated() {
            return calculated;
        }
    }

    /**
     * Returned both by getId and by getOrderId.
     */
    @SerializedName("order_id")
    private long orderId;
    /**
     * Kept as the server's string; needsTripTime compares it with "finished".
     */
    @SerializedName("state")
    private String state;
    @SerializedName("state_text")
    private String statusText;
    @SerializedName("created")
    private String createdDate;
    @SerializedName("source_time")
    private String arrivalTime;
    @SerializedName("finish_time")
    private String finishTime;
    @SerializedName("is_prior")
    private boolean preorder;
    @SerializedName("prior_minutes")
    private int preorderMinutes;
    @SerializedName("is_online")
    private boolean online;
    @SerializedName("is_completed")
    private boolean completed;
    @SerializedName("is_urgent")
    private boolean urgent;
    @SerializedName("is_night_rate")
    private boolean nightRate;
    @SerializedName("is_prepaid")
    private boolean prepaid;
    @SerializedName("gps")
    private boolean gpsEnabled;
    /**
     * Starts as true. Gson builds this class through its implicit no-argument constructor, so the
     * flag stays true when the JSON has no available_for_user key, while the other booleans
     * default to false.
     */
    @SerializedName("available_for_user")
    private boolean availableForUser = true;
    @SerializedName("description")
    private String description;
    @SerializedName("address")
    private String address;
    /**
     * May be null or empty when the server sends no points; getFromAddress handles both cases.
     */
    @SerializedName("addresses")
    private List<AddressData> routePoints;
    @SerializedName("crew")
    private Crew crew;
    @SerializedName("crew_phone")
    private String crewPhone;
    @SerializedName("crew_image_url")
    private String crewImageUrl;
    @SerializedName("destination")
    private Destination destination;
    /**
     * Read from the JSON as an array, but setRoute may replace it from a list.
     */
    @SerializedName("route")
    private GeoPoint2[] route;
    @SerializedName("route_info")
    private String routeInfo;
    /**
     * Returned by both getPointId and getCrewGroupId; 0 when the key is absent.
     */
    @SerializedName("crew_group")
    private int crewGroupId;
    @SerializedName("tariff_code")
    private String tariffCode;
    @SerializedName("tariff_name")
    private String tariffName;
    @SerializedName("cost")
    private OrderCostInfo costInfo;
    @SerializedName("calculation")
    private Calculation calculation;
    @SerializedName("cost_details")
    private String costDetails;
    @SerializedName("waiting_time")
    private long waitingTime;
    @SerializedName("waiting_cost")
    private double waitingCost;
    @SerializedName("payment_type")
    private String paymentType;
    @SerializedName("payment_note")
    private String paymentNote;
    @SerializedName("payment_status")
    private String paymentStatus;
    @SerializedName("card_id")
    private String cardId;
    @SerializedName("bonus_sum")
    private double bonusSum;
    @SerializedName("auto_payment")
    private AutoPaymentForState autoPayment;
    @SerializedName("attribute_values")
    private List<RequirementValue> extraServices;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("phone_to_dial")
    private String clientPhone;
    @SerializedName("passenger_count")
    private int passengerCount;
    @SerializedName("comment")
    private String comment;
    @SerializedName("rating")
    private int rating;
    @SerializedName("feedback")
    private String feedbackText;
    @SerializedName("photos")
    private List<FeedbackPhoto> photos;
    @SerializedName("ownership")
    private Ownership ownership;
    @SerializedName("timezone")
    private PriceInfo pricing;
    @SerializedName("extra_id")
    private String extraId;
    @SerializedName("vtm_key")
    private String vtmKey;
    @SerializedName("update_time")
    private long updateTime;
    /**
     * Transient, so it starts as 0 on every freshly read state and only setTripTime changes it.
     */
    private transient long tripTime;

    public long getId() {
        return orderId;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getState() {
        return state;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public boolean isPreorder() {
        return preorder;
    }

    public int getPreorderMinutes() {
        return preorderMinutes;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public boolean isNightRate() {
        return nightRate;
    }

    public boolean isPrepaid() {
        return prepaid;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public boolean isAvailableForUser() {
        return availableForUser;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public List<AddressData> getRoutePoints() {
        return routePoints;
    }

    /**
     * The departure: the first route point, or null without a route.
     */
    public AddressData getFromAddress() {
        // For route points [A, B] this returns A; for a null or empty list it returns null rather
        // than throwing.
        return routePoints != null && !routePoints.isEmpty() ? routePoints.get(0) : null;
    }

    /**
     * The order's tariff (crew type), which the server sends as crew_group.
     */
    public int getPointId() {
        return crewGroupId;
    }

    /**
     * The assigned car; null until there is one.
     */
    public Crew getSourcePoint() {
        return crew;
    }

    /**
     * Null until a car is assigned.
     */
    public Integer getAssignedCrewId() {
        return crew != null ? crew.getId() : null;
    }

    public String getCrewPhone() {
        return crewPhone;
    }

    public String getCarModel() {
        // Null when no crew is assigned; otherwise whatever the crew reports as its car info.
        return crew != null ? crew.getCarInfo() : null;
    }

    public String getCrewImageUrl() {
        return crewImageUrl;
    }

    public Destination getDestination() {
        return destination;
    }

    public GeoPoint2[] getRoute() {
        return route;
    }

    public void setRoute(List<GeoPoint2> route) {
        // Copies the list into a new array, so later changes to the list do not show here. A null
        // list gives a null route, while an empty list gives an empty array.
        this.route = route != null ? route.toArray(new GeoPoint2[0]) : null;
    }

    public String getRouteInfo() {
        return routeInfo;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public String getTariffCode() {
        return tariffCode;
    }

    public String getTariffName() {
        return tariffName;
    }

    public OrderCostInfo getCostInfo() {
        return costInfo;
    }

    public Calculation getCalculation() {
        return calculation;
    }

    public String getCostDetails() {
        return costDetails;
    }

    public long getWaitingTime() {
        return waitingTime;
    }

    public double getWaitingCost() {
        return waitingCost;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getPaymentNote() {
        return paymentNote;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public String getCardId() {
        return cardId;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public AutoPaymentForState getAutoPayment() {
        return autoPayment;
    }

    public List<RequirementValue> getExtraServices() {
        return extraServices;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public String getComment() {
        return comment;
    }

    public int getRating() {
        return rating;
    }

    /**
     * Null until the client rated the trip.
     */
    public Feedback getFeedback() {
        // A rating of 0, which is also the value when the key is absent, means no feedback. Each
        // call builds a new Feedback, with null for its attribute ids because this response
        // carries none.
        return rating > 0 ? new Feedback(rating, feedbackText, null, photos) : null;
    }

    public Ownership getOwnership() {
        return ownership;
    }

    public PriceInfo getPricing() {
        return pricing;
    }

    public String getExtraId() {
        return extraId;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    /**
     * Overwrites whatever the server sent under vtm_key.
     */
    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * A finished trip needs its duration counted once.
     */
    public boolean needsTripTime() {
        // Checking "finished".equals(state) also covers a null state. For example, state
        // "finished" with tripTime 0 gives true; after setTripTime(1200) it gives false, and
        // setTripTime(0) makes it true again.
        return "finished".equals(state) && tripTime == 0L;
    }

    public void setTripTime(long tripTime) {
        this.tripTime = tripTime;
    }

    /**
     * The trip's length in seconds; 0 until it is counted.
     */
    public long getTripTime() {
        return tripTime;
    }

    /**
     * Declared after the methods, which has no effect on Gson; it is read under payment_token like
     * the other fields.
     */
    @SerializedName("payment_token")
    private String paymentToken;

    /** The token the order's payment was made with, if the server gives one. */
    public String getPaymentToken() {
        return paymentToken;
    }
}
