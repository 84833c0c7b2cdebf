package il;

import android.text.TextUtils;

import address.history.HistoryAddress;

import app.address3.AddressBeforeCreating;

import yf.SavedAddress;

/**
 * An address offered to the client while choosing one: from the history, a favourite or the
 * route. A favourite has a name.
 */
public class SuggestedAddress {
    private String title;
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
        this.kind = address.getKind();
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

    private SavedAddress.AddressKind kind;

    public void setTitle(String title) {
        this.title = title;
    }

    /** A point the geocoder gave no name: no title or subtitle, only coordinates. */
    public boolean hasOnlyCoordinates() {
        return TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle) && (latitude != 0d || longitude != 0d);
    }

    public boolean isFavorite() {
        return !TextUtils.isEmpty(name);
    }

    public String getFullAddressLine() {
        return String.format("%1$s, %2$s", title.replaceAll(",", ""), subtitle);
    }

    /** What the geocoder found at the point; null for history and favourite entries. */
    public SavedAddress.AddressKind getKind() {
        return kind;
    }

    /**
     * A found address offered in the list.
     */
    public SuggestedAddress(SavedAddress address) {
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.name = null;
        this.kind = address.getKind();
    }
}
