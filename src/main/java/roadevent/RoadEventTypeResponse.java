/*
 * Gson model of a road event category with an id, a display name, a duration and an icon number.
 * RoadEventType copies these fields and maps the icon number to a drawable.
 */
package roadevent;

import com.google.gson.annotations.SerializedName;

public class RoadEventTypeResponse {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("duration")
    private int duration;
    @SerializedName("icon")
    private int icon;

    public int getDuration() {
        return duration;
    }

    public int getIcon() {
        return icon;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
