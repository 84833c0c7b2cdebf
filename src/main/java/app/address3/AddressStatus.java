package app.address3;

/**
 * Статус адреса
 */
public class AddressStatus {
    /**
     * equals is not overridden, so instances compare by identity; reuse these constants.
     */
    public static final AddressStatus NONE = new AddressStatus(0);

    public static final AddressStatus INVALID = new AddressStatus(-1);

    /**
     * The departure or the destination is what is wrong; a stop is given by its index.
     */
    public static final AddressStatus DEPARTURE = new AddressStatus(-2);

    public static final AddressStatus DESTINATION = new AddressStatus(-3);

    private final int value;

    public AddressStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
