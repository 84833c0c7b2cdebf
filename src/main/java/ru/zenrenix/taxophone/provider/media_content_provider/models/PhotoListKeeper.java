/*
 * Turns a trip's photo lists into a JSON string and back with Gson; fromJsonString never returns
 * null, so callers can test isEmpty straight away.
 */
package ru.zenrenix.taxophone.provider.media_content_provider.models;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The feedback photos of a trip as JSON: the ones chosen, the ones already sent and the ones
 * added since.
 */
public class PhotoListKeeper {
    @SerializedName("selected")
    private List<String> selected;
    @SerializedName("send")
    private List<String> send;
    @SerializedName("added")
    private List<String> added;

    public PhotoListKeeper(List<String> selected, List<String> send, List<String> added) {
        this.selected = selected;
        this.send = send;
        this.added = added;
    }

    /** An empty keeper for null or broken JSON. */
    public static PhotoListKeeper fromJsonString(String json) {
        try {
            // Null input skips Gson, and a null result from Gson is also replaced by an empty
            // keeper.
            PhotoListKeeper keeper = json != null ? new Gson().fromJson(json, PhotoListKeeper.class) : null;
            return keeper != null ? keeper : new PhotoListKeeper(null, null, null);
        } catch (JsonParseException e) {
            return new PhotoListKeeper(null, null, null);
        }
    }

    public static String toJsonString(PhotoListKeeper keeper) {
        // By default Gson leaves null lists out of the output, and reading such JSON back gives
        // null lists again.
        return new Gson().toJson(keeper);
    }

    public boolean isEmpty() {
        // A null list counts the same as an empty one.
        return (selected == null || selected.isEmpty()) && (send == null || send.isEmpty())
                && (added == null || added.isEmpty());
    }

    public List<String> getSelected() {
        return selected;
    }

    public List<String> getSend() {
        return send;
    }

    public List<String> getAdded() {
        return added;
    }
}
