package suggestions;

/**
 * Which address an AddressView row shows: the order's departure, its arrival or a stop, or a
 * suggestion in a search list.
 */
public enum AddressDisplayType {
    DEPARTURE,
    ARRIVAL,
    STOP,
    SUGGESTED
}
