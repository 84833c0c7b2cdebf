package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * One vehicle of a special-transport order and when it works; null dates mean the whole shift of
 * the work type from the order's start.
 */
public class SpecialTransportItem {
    @SerializedName("transport")
    public CrewType transport;
    @SerializedName("start")
    public Date startDate;
    @SerializedName("end")
    public Date endDate;

    /** The server can give this vehicle at the asked time. */
    @SerializedName("available")
    public boolean available;
}
