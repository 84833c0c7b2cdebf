/*
 * Gson body for creating a road event, with the type id, coordinates and comment stored under the
 * names lat, lon, road_event_type_id and comment. Callers fill it through setters. hasType reports
 * whether a type was chosen, and isValid whether a location was set.
 */
package roadevent;

import com.google.gson.annotations.SerializedName;

import il.GeoPoint;

import app.util.Coordinate;

public class RoadEventCreateRequest implements Coordinate {
    @SerializedName("road_event_type_id")
    private long typeId = -1;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("comment")
    private String comment;

    @Override
    public boolean isValid() {
        // A coordinate of exactly 0 on either axis makes the request invalid, including a point on
        // the equator or the prime meridian.
        return longitude != 0 && latitude != 0;
    }

    public long getTypeId() {
        return typeId;
    }

    public boolean hasType() {
        return typeId != -1;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setLocation(GeoPoint location) {
        // A null location resets both coordinates to 0, which isValid then reports as invalid.
        latitude = location != null ? location.latitude() : 0;
        longitude = location != null ? location.longitude() : 0;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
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
    public String toString() {
        return "RoadEventCreateRequest{" +
                "typeId=" + typeId +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", comment='" + comment + '\'' +
                '}';
    }
}
