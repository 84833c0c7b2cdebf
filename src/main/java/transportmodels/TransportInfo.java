package transportmodels;

import app.address3.AddressData;

/**
 * The special transport's place of work, marked on its map.
 */
public class TransportInfo {
    private final AddressData address;

    public TransportInfo(AddressData address) {
        this.address = address;
    }

    public AddressData getAddress() {
        return address;
    }
}
