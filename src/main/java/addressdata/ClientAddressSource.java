package addressdata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

/**
 * An address of the client's history as the server keeps it, read from its JSON: text, place,
 * how often and when last it was used.
 */
public class ClientAddressSource {
    private final JsonObject json;

    public ClientAddressSource(JsonObject json) {
        this.json = json;
    }

    private String string(String key) {
        JsonElement value = json.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    private double number(String key) {
        JsonElement value = json.get(key);
        return value != null && !value.isJsonNull() ? value.getAsDouble() : 0d;
    }

    public String getTitle() {
        return string("title");
    }

    public String getSubtitle() {
        return string("subtitle");
    }

    public String getEntrance() {
        return string("entrance");
    }

    public double getLatitude() {
        return number("lat");
    }

    public double getLongitude() {
        return number("lon");
    }

    public String getPlaceId() {
        return string("place_id");
    }

    public int getVisits() {
        return (int) number("count");
    }

    /**
     * Null when the server has no date; it sends milliseconds since 1970.
     */
    public Date getLastUsed() {
        JsonElement value = json.get("last_used");
        return value != null && !value.isJsonNull() ? new Date(value.getAsLong()) : null;
    }
}
