package debug;

import java.util.ArrayList;
import java.util.List;

import roadevent.RoadEventType;

/**
 * Holds the road-event types the server knows and the map's pending flags.
 */
public class DebugFlags {
    private static final DebugFlags instance = new DebugFlags();

    private final List<RoadEventType> eventTypes = new ArrayList<>();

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
}
