package debug;

import java.util.ArrayList;
import java.util.List;

import features.FeatureFlags;

import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import p8.t_2;

import settings.AppSettings;

import roadevent.RoadEvent;
import roadevent.RoadEventCreateRequest;
import roadevent.RoadEventResponse;
import roadevent.RoadEventType;

/**
 * Holds the road-event types the server knows and the map's pending flags.
 */
public class DebugFlags {
    private static final DebugFlags instance = new DebugFlags();

    private final List<RoadEventType> eventTypes = new ArrayList<>();
    private final List<RoadEvent> roadEvents = new ArrayList<>();
    private boolean promoUpdatePending;

    public static DebugFlags getInstance() {
        return instance;
    }

    /**
     * The loaded type with this id, or null when none has it.
     */
    public RoadEventType findRoadEventType(long id) {
        for (RoadEventType type : eventTypes) {
            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    /**
     * Road events show on the map when the company switches them on ("road_events").
     */
    public boolean isRoadEventsEnabled() {
        return FeatureFlags.isOn("road_events");
    }

    /**
     * The road events the map shows; nothing in the app loads any yet, so the list stays empty.
     */
    public List<RoadEvent> getRoadEvents() {
        return roadEvents;
    }

    /**
     * Set when the road-event markers are out of date; the map redraws them once and clears it.
     */
    public boolean isPromoUpdatePending() {
        return promoUpdatePending;
    }

    public void setPromoUpdatePending(boolean pending) {
        promoUpdatePending = pending;
    }

    private RoadEventCreateRequest createRequest;

    public List<RoadEventType> getEventTypes() {
        return eventTypes;
    }

    /**
     * The road event being made in the creation dialog; null when none is.
     */
    public RoadEventCreateRequest getCreateRequest() {
        return createRequest;
    }

    public void setCreateRequest(RoadEventCreateRequest createRequest) {
        this.createRequest = createRequest;
    }

    /**
     * Sends the road event being made. true once the server took it: it then joins the map's
     * events and the markers are redrawn.
     */
    public t_2<Boolean> createEvent() {
        final RoadEventCreateRequest request = createRequest;
        return t_2.o(() -> {
            JsonObject body = GSON.toJsonTree(request).getAsJsonObject();
            JsonObject data = ApiClient.dataOf(ApiClient.getApi().createRoadEvent(AppSettings.getInstance().getToken(), body));
            roadEvents.add(new RoadEvent(GSON.fromJson(data, RoadEventResponse.class)));
            promoUpdatePending = true;
            return true;
        });
    }

    private static final Gson GSON = new Gson();
}
