package app.order2;

import app.address3.AddressBeforeCreating;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import app.address3.AddressData;
import app.crew.CrewTypeManager;
import app.util.DateParser;

import ni.PriceInfo;

import requirementvalues.RequirementValue;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A copy of a running order the client edits (route, tariff, options, requirements) or rates,
 * before the change is sent to the order server.
 */
public class PreliminaryOrder {
    /**
     * The result code of an update that did not reach the server.
     */
    public static final int ERROR_CODE = -1;

    /**
     * What of the order the client changed.
     */
    public enum OrderParamKey {
        ADDRESSES, CREW_GROUP
    }

    /**
     * The order server's answer to a change: code 0, or what was wrong and whether the order can
     * still be sent.
     */
    public static class OrderUpdateResult {
        public int code;
        public String message;
        public String incorrectField;
        public boolean canCreateOrder;
    }

    @Expose
    @SerializedName("order_id")
    private final long id;
    private Order order;
    @Expose
    @SerializedName("addresses")
    private List<AddressData> addresses;
    @Expose
    @SerializedName("crew_group")
    private Integer crewGroup;
    private Integer crewId;
    private String driverId;
    private Date orderTime;
    private boolean preOrder;
    private boolean ratingAllowed;
    private boolean tipsAllowed;
    private String finishTime;
    private PriceInfo timeZone;
    @Expose
    @SerializedName("phone_to_dial")
    private String phone;
    private int rating;
    private List<OrderOption> options;
    private List<Requirement> requirements;
    private final Set<OrderParamKey> params = EnumSet.noneOf(OrderParamKey.class);

    public PreliminaryOrder(long id) {
        this.id = id;
    }

    /**
     * A copy of the change to send; without the client's authorization it carries no phone.
     */
    public PreliminaryOrder(PreliminaryOrder other, boolean unauthorized) {
        this(other.id);
        order = other.order;
        addresses = other.addresses;
        crewGroup = other.crewGroup;
        phone = unauthorized ? null : other.phone;
        options = other.options;
        requirements = other.requirements;
        params.addAll(other.params);
        comment = other.comment;
        startTime = other.startTime;
        addedValues.addAll(other.addedValues);
    }

    public long getId() {
        return id;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public List<AddressData> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressData> addresses) {
        this.addresses = addresses;
        params.add(OrderParamKey.ADDRESSES);
    }

    public Integer getCrewGroup() {
        return crewGroup;
    }

    public void setCrewGroup(int crewGroup) {
        if (this.crewGroup != null && this.crewGroup != crewGroup) {
            params.add(OrderParamKey.CREW_GROUP);
        }
        this.crewGroup = crewGroup;
    }

    /**
     * The tariff of the order among the ones known now.
     */
    public CrewType getCrewType() {
        return crewGroup != null ? CrewTypeManager.getInstance().getCrewTypeById(crewGroup) : null;
    }

    public void setCrewId(Integer crewId) {
        this.crewId = crewId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public Date getOrderTime() {
        return orderTime;
    }

    /**
     * The order's time as the server writes it.
     */
    public void setStartTime(String orderTime) {
        this.orderTime = orderTime != null ? DateParser.parse(orderTime) : null;
        this.startTime = orderTime;
    }

    public boolean isPreOrder() {
        return preOrder;
    }

    public void setPreOrder(boolean preOrder) {
        this.preOrder = preOrder;
    }

    public void setScheduled(boolean scheduled) {
        this.preOrder = scheduled;
    }

    public void setImmediate(boolean immediate) {
        this.preOrder = !immediate;
    }

    public void setRatingAllowed(boolean ratingAllowed) {
        this.ratingAllowed = ratingAllowed;
    }

    public void setTipsAllowed(boolean tipsAllowed) {
        this.tipsAllowed = tipsAllowed;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public PriceInfo getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(PriceInfo timeZone) {
        this.timeZone = timeZone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getComment() {
        return comment != null ? comment : order != null ? order.getComment() : null;
    }

    public boolean isCardPayment() {
        return order != null && "card".equals(order.getPaymentType());
    }

    public boolean isCashless() {
        return order != null && "cashless".equals(order.getPaymentType());
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public List<OrderOption> getOptions() {
        return options;
    }

    public void setOptions(List<OrderOption> options) {
        this.options = options;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    /**
     * The requirement values the order was created with.
     */
    public List<RequirementValue> getRequirementValues() {
        return order != null ? order.getExtraServices() : null;
    }

    /**
     * The values of the requirements the client chose in this change; null when the
     * requirements were not changed.
     */
    public List<RequirementValue> getRequiredValues() {
        if (requirements == null) {
            return null;
        }
        List<RequirementValue> values = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (requirement != null && requirement.isCanUseInOrders()) {
                values.add(new RequirementValue(requirement));
            }
        }
        return values;
    }

    /**
     * The order's values whose requirement the client took off in this change.
     */
    public List<RequirementValue> getExcludedValues() {
        List<RequirementValue> current = getRequirementValues();
        if (requirements == null || current == null) {
            return null;
        }
        List<RequirementValue> values = new ArrayList<>();
        for (RequirementValue value : current) {
            if (value != null && value.findRequirement(requirements) == null) {
                values.add(value);
            }
        }
        return values;
    }

    public Set<OrderParamKey> getParams() {
        return params;
    }

    private int updates;

    /**
     * An edit of the order starts (the crew type in the pager); edits may nest.
     */
    public void startUpdate() {
        updates++;
    }

    /**
     * The edit started last is done; once none is open, the order's changed parameters are
     * complete.
     */
    public void finishUpdate() {
        updates = Math.max(0, updates - 1);
    }

    /** The place in the route being edited; -1 for the destination. */
    private int stopIndex = -1;

    public int getStopIndex() {
        return stopIndex;
    }

    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public AddressBeforeCreating getAddressAt(int index) {
        return addresses != null && index >= 0 && index < addresses.size() ? new AddressBeforeCreating(addresses.get(index)) : null;
    }

    public AddressBeforeCreating getDeparture() {
        return getAddressAt(0);
    }

    public AddressBeforeCreating getDestination() {
        return addresses != null && addresses.size() > 1 ? getAddressAt(addresses.size() - 1) : null;
    }

    /**
     * The order's new departure; null leaves its place empty.
     */
    public void setDeparture(AddressBeforeCreating departure) {
        setStopAddress(departure, 0);
    }

    /**
     * The address at the place in the route; null leaves the place empty.
     */
    public void setStopAddress(AddressBeforeCreating address, int index) {
        List<AddressData> route = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
        AddressData data = new AddressData(address != null ? address : new AddressBeforeCreating(), true);
        if (index >= 0 && index < route.size()) {
            route.set(index, data);
        } else {
            route.add(data);
        }
        setAddresses(route);
    }

    private String flightNumber;

    /**
     * Whether the order is for now; the picker reads it boxed, as a created order's answer may
     * lack it.
     */
    public Boolean isImmediate() {
        return !preOrder;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    /** The flight the client meets; null for none. */
    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    /**
     * The order's requirements can no longer be changed: it has no order or the car is already
     * assigned to it.
     */
    public boolean isReadOnly() {
        return order == null || !"new".equals(order.getState()) && !"driver_refused".equals(order.getState());
    }

    /** The requirement values the client set in this change, the latest for each requirement: what the update sends. */
    @Expose
    @SerializedName("requirements")
    private final List<RequirementValue> addedValues = new ArrayList<>();
    private final List<RequirementValue> removedValues = new ArrayList<>();

    /** The client set the requirement to this value in this change; it replaces an earlier one. */
    public void addRequirementValue(RequirementValue value) {
        removeRequirementValue(value);
        addedValues.add(value);
    }

    public void removeRequirementValue(RequirementValue value) {
        for (int i = addedValues.size() - 1; i >= 0; i--) {
            if (addedValues.get(i).getId() == value.getId()) {
                addedValues.remove(i);
            }
        }
    }

    /** The client put the requirement back to its default in this change. */
    public void addRemovedRequirementValue(RequirementValue value) {
        removedValues.add(value);
        addedValues.add(value);
    }

    /** The phone of the one the car is for: the one set in this change, else the order's. */
    public String getPassengerPhone() {
        return phone != null ? phone : order != null ? order.getClientPhone() : null;
    }

    /** The passenger's name; the order's answer carries none. */
    public String getPassenger() {
        return null;
    }

    @Expose
    @SerializedName("comment")
    private String comment;
    @Expose
    @SerializedName("source_time")
    private String startTime;

    /** A copy to edit: changing it leaves this one as it is. */
    public PreliminaryOrder(PreliminaryOrder other) {
        this(other, false);
        crewId = other.crewId;
        driverId = other.driverId;
        orderTime = other.orderTime;
        preOrder = other.preOrder;
        ratingAllowed = other.ratingAllowed;
        tipsAllowed = other.tipsAllowed;
        finishTime = other.finishTime;
        timeZone = other.timeZone;
        rating = other.rating;
        flightNumber = other.flightNumber;
        stopIndex = other.stopIndex;
        removedValues.addAll(other.removedValues);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /** The last place of the route; null leaves it empty. */
    public void setDestination(AddressBeforeCreating destination) {
        setStopAddress(destination, addresses != null && addresses.size() > 1 ? addresses.size() - 1 : 1);
    }

    /** The place being chosen from the suggestions: the stop being edited, else the destination. */
    public AddressBeforeCreating getSuggestedAddress() {
        return stopIndex >= 0 ? getAddressAt(stopIndex) : getDestination();
    }

    public void setSuggestedAddress(AddressBeforeCreating address) {
        if (stopIndex >= 0) {
            setStopAddress(address, stopIndex);
        } else {
            setDestination(address);
        }
    }

    /** The place before the one being chosen. */
    public AddressBeforeCreating getPreviousAddress() {
        int index = stopIndex >= 0 ? stopIndex : addresses != null ? addresses.size() - 1 : 0;
        return getAddressAt(index - 1);
    }
}
