package route;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Objects;

/**
 * One point of a crew's way on the map: where the crew was, when, and how long the marker takes
 * to move from here to the next step. The map views also keep their animation progress on the
 * step: when the marker set off from it (startTime) and, after an interrupted move, the part of
 * the duration still to play (remainingTime, 0 when the whole duration is to play). Two steps are
 * equal when their position and time are.
 */
public class AnimationStep {
    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    private Calendar time;

    private long duration;

    private transient long startTime;

    private transient long remainingTime;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    public void setPosition(LatLng position) {
        latitude = position.latitude;
        longitude = position.longitude;
    }

    /**
     * False for a step without a position (0,0).
     */
    public boolean isValid() {
        return latitude != 0 || longitude != 0;
    }

    public Calendar getTime() {
        return time;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(long remainingTime) {
        this.remainingTime = remainingTime;
    }

    public boolean isSamePosition(AnimationStep other) {
        return other != null && latitude == other.latitude && longitude == other.longitude;
    }

    /**
     * The initial bearing towards the other step in degrees, 0 to 360; -1 when there is none
     * because either step has no position or both are at the same place.
     */
    public float getBearingTo(AnimationStep other) {
        if (!isValid() || other == null || !other.isValid() || isSamePosition(other)) {
            return -1;
        }
        float[] results = new float[2];
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
        return (results[1] + 360) % 360;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AnimationStep)) {
            return false;
        }
        AnimationStep other = (AnimationStep) obj;
        return isSamePosition(other) && Objects.equals(time, other.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, time);
    }
}
