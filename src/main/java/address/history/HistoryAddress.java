/*
 * Represents one address record built from several source models: a client address source, a
 * favourite, an address being created, or a saved address. Each constructor maps its source into
 * the same fields and chooses its own defaults for visits, lastUsed, hash and kind. The hash is a
 * hex SHA-1 of the normalized title plus subtitle. There are two matching rules. equals is strict
 * on title, subtitle, coordinates, visits, hash and kind, while isSameAs tolerates missing text
 * and compares rounded coordinates. Two nested comparators order lists by most recent use or by
 * name.
 */
package address.history;

import android.content.res.Resources;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Date;

import app.address3.AddressBeforeCreating;

import app.util.Coordinate;
import app.util.HtmlUtils;
import app.util.NumberUtils;
import app.util.Titled;

import addressdata.ClientAddressSource;

import logging.ErrorReporter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import yf.SavedAddress;

public class HistoryAddress implements Coordinate, Titled {
    private String title;
    private String subtitle;
    private String entrance;
    private double latitude;
    private double longitude;
    private String placeId;
    private String name;
    /**
     * Lowercase hex SHA-1 of normalized title + subtitle, 40 characters long. It is null when
     * hashing failed or the constructor does not set it, and equals needs it non-null and equal on
     * both sides.
     */
    private String hash;
    private int visits;
    private int kind = 0; // 0 - пользовательское, 1 - poi
    /**
     * Id of the record this was built from, set by the AddressBeforeCreating and SavedAddress
     * constructors; when either side has null, equals ignores it.
     */
    private Integer sourceId;
    private Date lastUsed;

    public HistoryAddress() { }

    /**
     * Copies every field; a null argument yields an empty instance with kind 0 and zero
     * coordinates.
     */
    public HistoryAddress(HistoryAddress historyAddress) {
        if (historyAddress != null) {
            title = historyAddress.title;
            subtitle = historyAddress.subtitle;
            entrance = historyAddress.entrance;
            latitude = historyAddress.latitude;
            longitude = historyAddress.longitude;
            placeId = historyAddress.placeId;
            visits = historyAddress.visits;
            lastUsed = historyAddress.lastUsed;
            hash = historyAddress.hash;
            sourceId = historyAddress.sourceId;
            name = historyAddress.name;
            kind = historyAddress.kind;
        }
    }

    /**
     * The source must be non-null. Kind stays 0 and sourceId and name stay null. In title +
     * subtitle, a null part enters the hash as the text "null".
     */
    public HistoryAddress(ClientAddressSource clientAddressSource) {
        title = clientAddressSource.getTitle();
        subtitle = clientAddressSource.getSubtitle();
        entrance = clientAddressSource.getEntrance();
        latitude = clientAddressSource.getLatitude();
        longitude = clientAddressSource.getLongitude();
        placeId = clientAddressSource.getPlaceId();
        visits = clientAddressSource.getVisits();
        lastUsed = clientAddressSource.getLastUsed();
        hash = hashOf(title + subtitle);
    }

    public HistoryAddress(ClientInfo.Favourite address) {
        // Null or empty favourites keep every default, so title stays null and isEmptyAddress then
        // reports true.
        if (address == null || address.isEmptyAddress()) {
            return;
        }

        if (address.isPoi()) {
            title = address.getTitleFromPoiAddress(); // у POI имя объекта находится здесь
            subtitle = address.getSubtitleFromPoiAddress(); // а здесь основной адрес
            entrance = address.getEntrance();
            latitude = address.getLatitude();
            longitude = address.getLongitude();
            name = address.getName();
            // Both branches start a favourite at one visit stamped with the current time.
            visits = 1;
            lastUsed = new Date();
            hash = hashOf(title + subtitle);
            kind = 1;
        } else {
            title = address.getSubtitle(); // для обычных адресов все наоборот
            subtitle = address.getTitle();
            entrance = address.getEntrance();
            latitude = address.getLatitude();
            longitude = address.getLongitude();
            name = address.getName();
            visits = 1;
            lastUsed = new Date();
            hash = hashOf(title + subtitle);
            kind = 0;
        }
    }

    /**
     * The entrance is written as the extractors of AddressBeforeCreating read it, e.g. "entrance 3
     * apartment 12 ring twice".
     */
    public HistoryAddress(AddressBeforeCreating address) {
        title = address.getTitle();
        subtitle = address.getSubtitle();
        // Needs the application instance to exist, since the entrance labels come from its string
        // resources.
        Resources resources = TaxophoneApplication.instance().getResources();
        // Each non-empty part is formatted and followed by one space, and trim removes the last
        // space; with all three parts empty the entrance is "" rather than null.
        entrance = ((TextUtils.isEmpty(address.getEntranceNumber()) ? "" : resources.getString(R.string.entrance_internal_format, address.getEntranceNumber()) + " ")
                + (TextUtils.isEmpty(address.getApartmentNumber()) ? "" : resources.getString(R.string.apartment_internal_format, address.getApartmentNumber()) + " ")
                + (TextUtils.isEmpty(address.getComment()) ? "" : address.getComment())).trim();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        placeId = address.getObtainedFrom();
        visits = 1;
        lastUsed = new Date();
        hash = hashOf(title + subtitle);
        sourceId = address.getDatabaseId();
        // A pinned title marks the address as a POI (kind 1).
        kind = address.hasPinnedTitle() ? 1 : 0;
        name = address.getName();
    }

    public HistoryAddress(SavedAddress savedAddress) {
        // A null argument keeps all defaults. This path sets no hash, visits or lastUsed, so
        // visits is 0, lastUsed is null, and equals matches it only to the same instance until
        // setHash is called.
        if (savedAddress != null) {
            sourceId = savedAddress.getId();
            title = savedAddress.getTitle();
            subtitle = savedAddress.getSubtitle();
            entrance = savedAddress.getEntrance();
            latitude = savedAddress.getLatitude();
            longitude = savedAddress.getLongitude();

            // A POI id that is null or empty gives kind 0; any other value gives 1.
            kind = savedAddress.getPoiId() != null && !savedAddress.getPoiId().isEmpty() ? 1 : 0;
            name = savedAddress.getName();
        }
    }

    /**
     * Returns the hex digest of the normalized text, or null after reporting any exception thrown
     * while hashing.
     */
    private String hashOf(String s) {
        byte[] input;
        String key = HtmlUtils.normalize(s);

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(key.getBytes("UTF-8"));
            input = md.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte b : input) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving a zero-padded pair: byte 0x0a gives 266, "10a", then "0a".
                hexString.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return hexString.toString();
        } catch (Exception e) {
            ErrorReporter.getInstance().reportError(e);
            return null;
        }
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean isValid() {
        // Only the exact point (0, 0) counts as invalid; (0, 37.5) is valid.
        return latitude != 0 || longitude != 0;
    }

    public int getVisits() {
        return visits;
    }

    public String getEntrance() {
        return entrance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HistoryAddress that = (HistoryAddress) o;

        // sourceId, entrance and placeId act as wildcards when either side is null, while title,
        // subtitle and hash must be non-null and equal; name and lastUsed are not compared.
        boolean idRespectEquals = sourceId == null || that.sourceId == null || sourceId.equals(that.sourceId);
        boolean titleEqual = title != null && title.equals(that.title);
        boolean subtitleEqual = subtitle != null && subtitle.equals(that.subtitle);
        boolean entranceEqual = entrance == null || that.entrance == null || entrance.equals(that.entrance);
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        boolean latitudeEqual = Double.compare(that.latitude, latitude) == 0;
        boolean longitudeEqual = Double.compare(that.longitude, longitude) == 0;
        boolean placeIdRespectEquals = placeId == null || that.placeId == null || placeId.equals(that.placeId);
        // Visit counts must match, so the same place recorded with 1 and with 2 visits is not
        // equal.
        boolean visitEqual = visits == that.visits;
        boolean hashEqual = hash != null && hash.equals(that.hash);
        boolean kindEqual = kind == that.kind;

        return idRespectEquals && titleEqual && subtitleEqual && entranceEqual && latitudeEqual && longitudeEqual && placeIdRespectEquals && visitEqual && hashEqual && kindEqual;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals compares strictly, so the null-wildcard fields cannot give
        // equal objects different hash codes.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
        result = 31 * result + Double.valueOf(latitude).hashCode();
        result = 31 * result + Double.valueOf(longitude).hashCode();
        result = 31 * result + visits;
        result = 31 * result + (hash != null ? hash.hashCode() : 0);
        result = 31 * result + kind;
        return result;
    }

    public String getHash() {
        return hash;
    }

    public Integer getSourceId() {
        return sourceId;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public int getKind() {
        return kind;
    }

    public boolean isPoi() {
        return kind == 1;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    public double readLatitude() {
        return latitude;
    }

    public double readLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isEmptyAddress() {
        // A null title alone makes it empty. An empty title counts only if the subtitle is also
        // null or empty and the point is (0, 0), so title "" with subtitle "Main St" is not empty.
        return title == null || (title.isEmpty() && (subtitle == null || subtitle.isEmpty()) && latitude == 0 && longitude == 0);
    }

    /**
     * Looser than equals: a null on either side of title, subtitle, entrance or name counts as a
     * match. Visits, hash, kind, sourceId and placeId are ignored. The argument must be non-null.
     */
    public boolean isSameAs(HistoryAddress historyAddress){
        boolean titleEqual = title == null || historyAddress.title == null || title.equals(historyAddress.title);
        boolean subtitleEqual = subtitle == null || historyAddress.subtitle == null || subtitle.equals(historyAddress.subtitle);
        boolean entranceEqual = entrance == null || historyAddress.entrance == null || entrance.equals(historyAddress.entrance);
        boolean nameEqual = name == null || historyAddress.name == null || name.equals(historyAddress.name);

        // Coordinates pass through NumberUtils.round with 6 places before comparing, so
        // differences beyond that precision do not count.
        boolean latitudeEqual = Double.compare(NumberUtils.round(latitude, 6), NumberUtils.round(historyAddress.latitude, 6)) == 0;
        boolean longitudeEqual = Double.compare(NumberUtils.round(longitude, 6), NumberUtils.round(historyAddress.longitude, 6)) == 0;

        return titleEqual && subtitleEqual && entranceEqual && latitudeEqual && longitudeEqual && nameEqual;
    }

    public void setVisits(int visits) {
        this.visits = visits;
    }

    @Override
    public String toString() {
        // Only title and subtitle are printed.
        return "HistoryAddress{" +
                "title='" + title + "\'" +
                ", subtitle='" + subtitle + "\'" +
                '}';
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    /**
     * setTitle and setSubtitle leave hash untouched, so a matching value has to be supplied here.
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setSourceId(Integer id) {
        this.sourceId = id;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setLastUsed(Date lastUsed) {
        this.lastUsed = lastUsed;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public static class ByDateComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress a, HistoryAddress b) {
            // Newest first, since b is compared to a. A null element or null lastUsed gives 0, so
            // such entries compare as equal to every other.
            if (a != null && b != null && a.lastUsed != null && b.lastUsed != null) {
                return b.lastUsed.compareTo(a.lastUsed);
            }

            return 0;
        }
    }

    public static class ByNameComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress a, HistoryAddress b) {
            // Ascending String.compareTo, which is case-sensitive, so "Zoo" sorts before "home";
            // nulls compare as equal.
            if (a != null && b != null && a.name != null && b.name != null) {
                return a.name.compareTo(b.name);
            }

            return 0;
        }
    }
}
