package il;

import address.history.HistoryAddress;

import app.address3.AddressBeforeCreating;

/**
 * An address offered to the client while choosing one: from the history, a favourite or the
 * route. A favourite has a name.
 */
public class SuggestedAddress {
    private final String title;
    private final String subtitle;
    private final double latitude;
    private final double longitude;
    private final String name;

    public SuggestedAddress(HistoryAddress address) {
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.name = address.getName();
    }

    public SuggestedAddress(AddressBeforeCreating address) {
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.name = address.getName();
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }
}
