package il;

/**
 * Which route address is being chosen: the departure, an arrival, or the departure with its
 * entrance field in focus.
 */
public enum SavedAddressType {
    DEPARTURE, ARRIVAL, DEPARTURE_ENTRANCE_IN_FOCUS,
    /** No address is being chosen: the map only looks. */
    NONE
}
