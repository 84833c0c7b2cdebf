package mapmodel;

/**
 * Whether the map is placing its camera for the first time.
 */
public enum InitiatingState {
    FIRST_INITIATING, AFTER_FIRST_INITIATING
}
