package app.order2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.address3.AddressBeforeCreating;
import app.address3.AddressStatus;
import app.util.DateParser;
import crew.Crew;

import mapmodel.GeoPoint2;

import n9.c_2;

import ni.PriceInfo;

import p9.b_2;

import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * The order the client is putting together before it is sent: its route (departure first, then
 * the stops, then the destination), the time (none for "now"), the car, the passenger and the
 * comment, with the cost the server estimated for it.
 */
public class Order2 {
    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private Crew crew;
    private String comment;
    private String passengerPhone;
    private String passengerName;
    private String flightNumber;
    private Date orderTime;
    private boolean timeChanged;
    private UUID orderToken;
    private PriceInfo timeZone;
    private OrderPreliminaryInfo preliminaryInfo;
    private AddressStatus addressStatus = AddressStatus.NONE;
    private boolean usePromo;
    private boolean urgent;
    private boolean roundTrip;
    private boolean customValidationNeeded;
    private boolean editable = true;
    /** The placed order this draft changes; null for a new order. */
    private Order activeOrder;
    private final Date createdAt = new Date();
    private final c_2<Boolean> readiness = c_2.z0();

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        this.addresses = addresses != null ? addresses : new ArrayList<>();
        readiness.c(getDeparture() != null && getDeparture().isValid());
    }

    public void clearAddresses() {
        setAddresses(null);
    }

    /**
     * The arrivals' count: the places after the departure (the stops, then the destination), which
     * getAddressAt, insertAt and removeAddressAt index from 0, as the stop index does.
     */
    public int getAddressCount() {
        return Math.max(0, addresses.size() - 1);
    }

    /**
     * Puts the address at the index of the route (0 the departure), adding it when the index is the
     * next free one.
     */
    public void setAddress(int index, AddressBeforeCreating address) {
        if (index < addresses.size()) {
            addresses.set(index, address);
        } else if (index == addresses.size()) {
            addresses.add(address);
        }
        setAddresses(addresses);
    }

    /**
     * The arrival at the index (the stop index), or null outside the arrivals.
     */
    public AddressBeforeCreating getAddressAt(int index) {
        return index >= 0 && index < getAddressCount() ? addresses.get(index + 1) : null;
    }

    /**
     * Puts the address at the arrival's index (the stop index): the arrival there is replaced, and past
     * the last one it is added as the new destination, behind an empty departure when there is none.
     */
    public void insertAt(AddressBeforeCreating address, int index) {
        if (addresses.isEmpty()) {
            addresses.add(new AddressBeforeCreating());
        }
        setAddress(Math.min(index + 1, addresses.size()), address);
    }

    /**
     * Adds the address at the end of the route, as its new destination.
     */
    public void addArrivalAddress(AddressBeforeCreating address) {
        insertAt(address, addresses.size());
    }

    /**
     * Removes the arrival at the index (the stop index).
     */
    public void removeAddressAt(int index) {
        if (index >= 0 && index < getAddressCount()) {
            addresses.remove(index + 1);
            setAddresses(addresses);
        }
    }

    /**
     * The arrivals' count, as the form counts its stops: its arrival row edits the last (count - 1,
     * -1 with none) and its stop counter shows count - 1 (ArrivalAddressViews, AddressView).
     */
    public int getStopsCount() {
        return getAddressCount();
    }

    public AddressBeforeCreating getDeparture() {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    /**
     * The last address of a route with more than one.
     */
    public AddressBeforeCreating getDestination() {
        return addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    /**
     * Without a departure the destination waits at its place behind an empty one.
     */
    public void setDestination(AddressBeforeCreating destination) {
        // None (the search's delete icon): the route ends at the address before it
        if (destination == null) {
            if (addresses.size() > 1) {
                removeAddressAt(getAddressCount() - 1);
            }
            return;
        }
        if (addresses.isEmpty()) {
            addresses.add(new AddressBeforeCreating());
        }
        if (addresses.size() > 1) {
            addresses.set(addresses.size() - 1, destination);
        } else {
            addresses.add(destination);
        }
        setAddresses(addresses);
    }

    /**
     * The addresses between departure and destination; empty, never null.
     */
    public List<AddressBeforeCreating> getStops() {
        return addresses.size() > 2 ? new ArrayList<>(addresses.subList(1, addresses.size() - 1)) : new ArrayList<>();
    }

    /**
     * Replaces the stops, keeping departure and destination.
     */
    public void setStops(List<AddressBeforeCreating> stops) {
        List<AddressBeforeCreating> route = new ArrayList<>();
        route.add(getDeparture() != null ? getDeparture() : new AddressBeforeCreating());
        route.addAll(stops);
        if (getDestination() != null) {
            route.add(getDestination());
        }
        setAddresses(route);
        if (stopsCallback != null) {
            Runnable callback = stopsCallback;
            stopsCallback = null;
            callback.run();
        }
    }

    /**
     * The departure's text; "" without one.
     */
    public String getSourceAddress() {
        return getDeparture() != null && getDeparture().getTitle() != null ? getDeparture().getTitle() : "";
    }

    public String getDestinationAddress() {
        return getDestination() != null && getDestination().getTitle() != null ? getDestination().getTitle() : "";
    }

    public Crew getCrew() {
        return crew;
    }

    public void setCrew(Crew crew) {
        this.crew = crew;
    }

    /**
     * The car the trip was ordered with.
     */
    public Crew getTrip() {
        return crew;
    }

    /**
     * Any car will do: none was chosen.
     */
    public boolean isAnyCrew() {
        return crew == null;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPassengerPhone() {
        return passengerPhone;
    }

    public void setPassengerPhone(String passengerPhone) {
        this.passengerPhone = passengerPhone;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getClientName() {
        return passengerName;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    /**
     * Null for "now".
     */
    public Date getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime;
    }

    public boolean isTimeNow() {
        return orderTime == null;
    }

    public boolean isPreorder() {
        return orderTime != null;
    }

    /**
     * The time as the order server writes it, or "" for "now".
     */
    public String getOrderTimeString() {
        return orderTime != null ? DateParser.format(orderTime) : "";
    }

    public void setTimeChanged(boolean timeChanged) {
        this.timeChanged = timeChanged;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * The order's id for the server before it has one, so that sending it twice makes one order.
     */
    public UUID getOrderToken() {
        return orderToken;
    }

    public void setOrderToken(UUID orderToken) {
        this.orderToken = orderToken;
    }

    public PriceInfo getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(PriceInfo timeZone) {
        this.timeZone = timeZone;
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) {
        this.preliminaryInfo = preliminaryInfo;
    }

    /**
     * Keeps the estimate and hands it and its route on.
     */
    public void applyPreliminaryInfo(OrderPreliminaryInfo info, b_2<OrderPreliminaryInfo> infoSubject,
                                     b_2<GeoPoint2[]> routeSubject) {
        preliminaryInfo = info;
        if (info != null) {
            infoSubject.c(info);
            if (info.getRoute() != null) {
                routeSubject.c(info.getRoute());
            }
        }
    }

    public GeoPoint2[] getRoute() {
        return preliminaryInfo != null ? preliminaryInfo.getRoute() : null;
    }

    public boolean hasRoute() {
        return getRoute() != null && getRoute().length > 0;
    }

    /**
     * A route is drawn between two valid addresses or more.
     */
    public boolean needsRoute() {
        int valid = 0;
        for (AddressBeforeCreating address : addresses) {
            if (address != null && address.isValid()) {
                valid++;
            }
        }
        return valid > 1;
    }

    public boolean isCostFixed() {
        return preliminaryInfo != null && preliminaryInfo.isFixed();
    }

    public void setUsePromo(boolean usePromo) {
        this.usePromo = usePromo;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public void setRoundTrip(boolean roundTrip) {
        this.roundTrip = roundTrip;
    }

    public boolean isCustomValidationNeeded() {
        return customValidationNeeded;
    }

    public AddressStatus getAddressStatus() {
        return addressStatus;
    }

    public void setAddressStatus(AddressStatus addressStatus) {
        this.addressStatus = addressStatus;
    }

    public void setActiveOrder(Order order) {
        activeOrder = order;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Back to an empty draft: no route, car, time, passenger or comment.
     */
    public void reset() {
        crew = null;
        comment = null;
        passengerPhone = null;
        passengerName = null;
        flightNumber = null;
        orderTime = null;
        orderToken = null;
        preliminaryInfo = null;
        addressStatus = AddressStatus.NONE;
        clearAddresses();
    }

    /**
     * Whether the draft has a valid departure, on every change of its route.
     */
    public c_2<Boolean> observeReadiness() {
        return readiness;
    }

    /**
     * A route address still being entered (one without coordinates yet); null when every address
     * is found.
     */
    public AddressBeforeCreating getAddressBeforeCreating() {
        for (AddressBeforeCreating address : addresses) {
            if (address != null && !address.hasCoordinates()) {
                return address;
            }
        }
        return null;
    }

    /**
     * When the work starts: the pre-order time, or when the draft was made for "now".
     */
    public Date getStartDate() {
        return orderTime != null ? orderTime : createdAt;
    }

    /**
     * Drops the empty places (null) an edit in the middle of the route can leave.
     */
    public void checkAddresses() {
        addresses.removeIf(address -> address == null);
    }

    private Runnable stopsCallback;

    /**
     * The draft changes a placed order (its stops are then kept as they are).
     */
    public boolean isEditMode() {
        return activeOrder != null;
    }

    /**
     * Run once after the stops are next replaced; null for none.
     */
    public void setStopsCallback(Runnable stopsCallback) {
        this.stopsCallback = stopsCallback;
    }

    /**
     * The addresses after the departure: the stops, then the destination.
     */
    public List<AddressBeforeCreating> getArrivals() {
        return addresses.size() > 1 ? new ArrayList<>(addresses.subList(1, addresses.size())) : new ArrayList<>();
    }

    /**
     * Removes the arrival at the index of getArrivals().
     */
    public void removeArrivalAt(int index) {
        removeAddressAt(index);
    }

    /**
     * The address just chosen for the route's start becomes its departure.
     */
    public void setLastAddress(AddressBeforeCreating address) {
        setAddress(0, address);
    }

    /**
     * The arrivals' next index, past the destination, where a place the search's "+" adds goes.
     */
    public int getLastIndex() {
        return getAddressCount();
    }

    /** The client chose "now" on the pre-order switch. */
    private boolean immediate;

    /**
     * "Now" drops the time; a pre-order takes the next setDate.
     */
    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
        if (immediate) {
            orderTime = null;
        }
    }

    /**
     * The pre-order's time; an order for now keeps no time.
     */
    public void setDate(Date date) {
        if (!immediate) {
            orderTime = date;
        }
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    /** The time zone of the departure, the order's own zone. */
    public PriceInfo getDepartureZone() {
        return timeZone;
    }

    /**
     * The draft is the client's own order in the making, so it can always be changed.
     */
    public boolean isReadOnly() {
        return false;
    }
}
