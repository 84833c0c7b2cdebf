package ordermodels;

import java.util.ArrayList;
import java.util.List;

import app.address3.AddressBeforeCreating;

/**
 * The addresses of a placed order while the user moves one of them on the map: the departure
 * first, then the stops in route order (index 0 is the departure). The selected index is the
 * route point being moved, -1 when it is the departure.
 */
public class OrderWorkCopy {
    private final List<AddressBeforeCreating> addresses;
    private final int selectedIndex;

    public OrderWorkCopy(List<AddressBeforeCreating> addresses, int selectedIndex) {
        this.addresses = new ArrayList<>(addresses);
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedArrivalIndex() {
        return selectedIndex;
    }

    /**
     * The route point the car is sent to instead of the old one: the selected one.
     */
    public int getDriverPointIndex() {
        return selectedIndex;
    }

    public AddressBeforeCreating getDepartureAddress() {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        if (addresses.isEmpty()) {
            addresses.add(address);
        } else {
            addresses.set(0, address);
        }
    }

    public AddressBeforeCreating getSourceAddress() {
        return getDepartureAddress();
    }

    public AddressBeforeCreating getDestinationAddress() {
        return addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    public AddressBeforeCreating getArrivalAddress(int index) {
        return index > 0 && index < addresses.size() ? addresses.get(index) : null;
    }

    public AddressBeforeCreating getStopAddress(int index) {
        return getArrivalAddress(index);
    }

    public void setArrivalAddress(AddressBeforeCreating address, int index) {
        if (index > 0 && index < addresses.size()) {
            addresses.set(index, address);
        }
    }
}
