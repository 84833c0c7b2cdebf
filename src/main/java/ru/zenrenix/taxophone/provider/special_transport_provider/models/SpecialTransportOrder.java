package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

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
}
