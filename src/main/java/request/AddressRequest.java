package request;

import app.address3.AddressData;

/**
 * A question about one address, such as its time zone.
 */
public class AddressRequest {
    private final AddressData address;

    public AddressRequest(AddressData address) {
        this.address = address;
    }

    public AddressData getAddress() {
        return address;
    }
}
