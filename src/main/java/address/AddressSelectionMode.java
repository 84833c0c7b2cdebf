package address;

/**
 * Which address of the order the main menu's address list is picking.
 */
public enum AddressSelectionMode {
    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_ARRIVAL_ADDRESS
}
