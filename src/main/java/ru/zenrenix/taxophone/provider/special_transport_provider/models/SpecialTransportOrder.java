package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;
import crew.Crew;

import java.util.ArrayList;
import java.util.List;

import mapmodel.GeoPoint2;

/**
 * One order of a bundle and its state.
 */
public class SpecialTransportOrder {
    @SerializedName("id")
    private long id;
    @SerializedName("state")
    private String state;

    public long getId() {
        return id;
    }

    public boolean isFinished() {
        return "finished".equals(state) || "aborted".equals(state);
    }

    @SerializedName("track")
    private GeoPoint2[] track;
    @SerializedName("crew")
    private Crew crew;

    /**
     * The points the vehicle passed on this order; null when none were sent.
     */
    public GeoPoint2[] getTrack() {
        return track;
    }

    /**
     * The vehicle doing this order and where it is; null until one is assigned.
     */
    public Crew getCrew() {
        return crew;
    }

    @SerializedName("items")
    private List<SpecialTransportItem> items;

    /**
     * The vehicles ordered; empty when none were added yet.
     */
    public List<SpecialTransportItem> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    /**
     * The server has found the vehicles for the order.
     */
    public boolean isReady() {
        return "ready".equals(state);
    }
}
