package currentorders;

/**
 * What the current orders screen lists: taxi orders or special-transport bundles.
 */
public enum MessengerType {
    ORDERS,
    BUNDLES
}
