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

    @SerializedName("work_type_id")
    private Long workTypeId;

    /**
     * The work type the order was made for; null when none was chosen.
     */
    public Long getWorkTypeId() {
        return workTypeId;
    }

    /**
     * The order's state as the server names it (new, ready, crew_assigned, crew_at_place,
     * client_inside, finished, aborted).
     */
    public String getStatus() {
        return state;
    }

    /**
     * The state for the user; null for a state the app doesn't know.
     */
    public static String statusText(String status) {
        android.content.Context context = ru.zenrenix.taxophone.TaxophoneApplication.instance();
        if (status == null) {
            return null;
        }
        switch (status) {
            case "new":
                return context.getString(ru.zenrenix.taxophone.R.string.special_transport_status_new);
            case "ready":
                return context.getString(ru.zenrenix.taxophone.R.string.special_transport_status_ready);
            case "crew_assigned":
            case "crew_at_place":
                return context.getString(ru.zenrenix.taxophone.R.string.special_transport_status_assigned);
            case "client_inside":
                return context.getString(ru.zenrenix.taxophone.R.string.special_transport_status_working);
            case "finished":
                return context.getString(ru.zenrenix.taxophone.R.string.special_transport_status_finished);
            case "aborted":
                return context.getString(ru.zenrenix.taxophone.R.string.special_transport_status_aborted);
            default:
                return null;
        }
    }

    /**
     * The server has found the vehicles for the order.
     */
    public boolean isReady() {
        return "ready".equals(state);
    }

    @SerializedName("start")
    private java.util.Date start;
    @SerializedName("availability_time")
    private String availabilityTime;
    @SerializedName("tz_offset")
    private int timeZoneOffset;
    private transient boolean created;

    /**
     * The server has the order, or the user finished it with no vehicles.
     */
    public boolean isCreated() {
        return id != 0 || created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    public void setItems(List<SpecialTransportItem> items) {
        this.items = items;
    }

    /**
     * Keeps this as the special-transport order being made.
     */
    public void save() {
        preferences.AppPreferences.getInstance().setOrder(this);
    }

    /**
     * The order's start as the server writes times; null when it has none.
     */
    public String getDateString() {
        return start != null ? app.util.DateParser.format(start) : null;
    }

    /**
     * The work type's id, 0 when none was chosen.
     */
    public int getSelectedId() {
        return workTypeId != null ? workTypeId.intValue() : 0;
    }

    /**
     * The earliest time the server can give the vehicles, as the server writes times; null when
     * they are free at the order's start.
     */
    public String getAvailabilityTime() {
        return availabilityTime;
    }

    /**
     * The availability time; a text that is not a server time throws IllegalArgumentException.
     */
    public java.util.Calendar getCalendar() {
        java.util.Calendar calendar = app.util.DateParser.parseCalendar(availabilityTime);
        if (calendar == null) {
            throw new IllegalArgumentException("not a server time: " + availabilityTime);
        }
        return calendar;
    }

    /**
     * The time zone the server gave the order's times in.
     */
    public ni.PriceInfo getPriceInfo() {
        return new ni.PriceInfo(timeZoneOffset);
    }
}
