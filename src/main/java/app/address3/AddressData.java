package app.address3;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * A route point as the order server keeps it. The entrance, apartment and comment a client typed
 * travel in the title after a "*", as "[entrance],[apartment],comment".
 */
public class AddressData extends AddressBase {

    /**
     * Which end of the route a text is made for: a departure shows its entrance.
     */
    public enum Part {
        DEPARTURE, ARRIVAL
    }

    @Expose
    @SerializedName("address")
    private String title;

    @Expose
    @SerializedName("subtitle")
    private String subtitle;

    @Expose
    @SerializedName("entrance")
    private String entrance;

    @Expose
    @SerializedName("lat")
    private double latitude;

    @Expose
    @SerializedName("lon")
    private double longitude;

    @SerializedName("tm_address")
    private String tmAddress;

    /**
     * The car has passed this point.
     */
    @SerializedName("done")
    private boolean done;

    @SerializedName("hidden")
    private boolean hidden;

    public AddressData() {
    }

    public AddressData(AddressData other) {
        title = other.title;
        subtitle = other.subtitle;
        entrance = other.entrance;
        latitude = other.latitude;
        longitude = other.longitude;
        tmAddress = other.tmAddress;
        done = other.done;
        hidden = other.hidden;
    }

    /**
     * A favourite keeps a place's name in its title and the street in its subtitle, and a plain
     * address the other way round.
     */
    public AddressData(ClientInfo.Favourite favourite) {
        title = favourite.isPoi() ? favourite.getTitleFromPoiAddress() : favourite.getSubtitle();
        subtitle = favourite.isPoi() ? favourite.getSubtitleFromPoiAddress() : favourite.getTitle();
        entrance = favourite.getEntrance();
        latitude = favourite.getLatitude();
        longitude = favourite.getLongitude();
    }

    /**
     * With details, the address's entrance, apartment and comment are added to the title.
     */
    public AddressData(AddressBeforeCreating address, boolean withDetails) {
        title = address.getTitle();
        subtitle = address.getSubtitle();
        entrance = address.getEntranceNumber();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        tmAddress = address.getTmAddress();
        if (withDetails && title != null) {
            title = title + formatEntrance(address, true);
        }
    }

    /**
     * "*[3],[12],ring twice" for entrance 3, apartment 12 and a comment, without the star when
     * withStar is false; "" when the address has none of the three.
     */
    public String formatEntrance(AddressBeforeCreating address, boolean withStar) {
        String entrance = TextUtils.isEmpty(address.getEntranceNumber()) ? "" : address.getEntranceNumber();
        String apartment = TextUtils.isEmpty(address.getApartmentNumber()) ? "" : address.getApartmentNumber();
        String comment = TextUtils.isEmpty(address.getComment()) ? "" : address.getComment();
        if (entrance.isEmpty() && apartment.isEmpty() && comment.isEmpty()) {
            return "";
        }
        return (withStar ? "*" : "") + "[" + entrance + "],[" + apartment + "]," + comment;
    }

    /**
     * The title as the server has it, details included.
     */
    @Override
    public String getTitle() {
        return title;
    }

    public String getRawTitle() {
        return title;
    }

    public boolean hasDetailsInTitle() {
        return title != null && title.contains("*");
    }

    /**
     * The title without its details.
     */
    public String getMainText() {
        return hasDetailsInTitle() ? title.substring(0, title.indexOf('*')) : title;
    }

    public void trimDetails() {
        title = getMainText();
    }

    /**
     * The main text; for a departure its entrance follows after the separator.
     */
    public String formatPart(Part part, String separator) {
        String text = getMainText() != null ? getMainText() : "";
        if (part == Part.DEPARTURE && !TextUtils.isEmpty(entrance)) {
            return text + separator + entrance;
        }
        return text;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    public String getEntrance() {
        return entrance;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTmAddress() {
        return tmAddress;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isActive() {
        return !done;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The same main text at the same point.
     */
    public boolean isSameAs(AddressData other) {
        return other != null && TextUtils.equals(getMainText(), other.getMainText())
                && latitude == other.latitude && longitude == other.longitude;
    }

    /** Neither a title nor coordinates: a place in the route left empty. */
    public boolean isEmpty() {
        return TextUtils.isEmpty(getTitle()) && !hasCoordinates();
    }
}
