/*
 * Gson model of a road event as received, with coordinates under lat and lon and the start and
 * finish times kept as raw strings. RoadEvent turns it into typed values by parsing the times and
 * resolving the type id.
 */
package roadevent;

import com.google.gson.annotations.SerializedName;

public class RoadEventResponse {
    @SerializedName("id")
    private long id;
    @SerializedName("road_event_type_id")
    private long roadEventTypeId;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("finish_time")
    private String finishTime;
    @SerializedName("comment")
    private String comment;

    public String getComment() {
        return comment;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getStartTime() {
        return startTime;
    }

    public long getRoadEventTypeId() {
        return roadEventTypeId;
    }
}
