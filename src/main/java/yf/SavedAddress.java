package yf;

import il.SuggestedAddress;
import search.AddressSource;

/**
 * An address found by a search or by geocoding: a title line, a subtitle line, the city, the
 * point, what kind of place it is and which provider found it.
 */
public class SavedAddress {

    public enum AddressKind {
        POINT, HOUSE, STREET
    }

    private final String title;
    private final String subtitle;
    private final String city;
    private double latitude;
    private double longitude;
    private final AddressKind kind;
    private final AddressSource.ProviderType providerType;

    /**
     * An address known only by the text the user typed.
     */
    public SavedAddress(String title) {
        this(title, null, null, 0, 0, null, null);
    }

    protected SavedAddress(String title, String subtitle, String city, double latitude, double longitude,
                           AddressKind kind, AddressSource.ProviderType providerType) {
        this.title = title;
        this.subtitle = subtitle;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
        this.kind = kind;
        this.providerType = providerType;
    }

    public static SavedAddress empty() {
        return new SavedAddress("");
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * 0,0 counts as no point, as it does for the other address classes.
     */
    public boolean hasCoordinates() {
        return latitude != 0d || longitude != 0d;
    }

    public AddressKind getKind() {
        return kind;
    }

    public boolean isStreet() {
        return kind == AddressKind.STREET;
    }

    public AddressSource.ProviderType getProviderType() {
        return providerType;
    }

    /**
     * The text the address is written as: its title.
     */
    public String getAddressLine() {
        return title;
    }

    /**
     * A found address is not in the client's saved addresses, so it has no database id, id, name
     * or entrance and is no favourite.
     */
    public Integer getDatabaseId() {
        return null;
    }

    public Integer getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getEntrance() {
        return null;
    }

    public boolean isFavorite() {
        return false;
    }

    /**
     * A place found as a point (a shop, a station) is pinned under its own title; null otherwise.
     */
    public String getPinnedTitle() {
        return kind == AddressKind.POINT ? title : null;
    }

    /**
     * The point's id at its provider; a found address carries none.
     */
    public String getPoiId() {
        return null;
    }

    /**
     * The address the user picked among the offered ones.
     */
    public SavedAddress(SuggestedAddress address) {
        this(address.getTitle(), address.getSubtitle(), null, address.getLatitude(), address.getLongitude(),
                address.getKind(), null);
    }

    private boolean selected;

    /**
     * The row is the one the user picked in the list.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The house of a found house, after the last comma of its title ("Tverskaya, 7"); null for
     * streets and places.
     */
    public String getHouse() {
        if (kind != AddressKind.HOUSE || title == null || !title.contains(", ")) {
            return null;
        }
        return title.substring(title.lastIndexOf(", ") + 2);
    }

    /**
     * The address can be ordered to: it has a point.
     */
    public boolean isValid() {
        return hasCoordinates();
    }

    /**
     * The street and house without the city.
     */
    public String getShortTitle() {
        return title;
    }
}
