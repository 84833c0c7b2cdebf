package yf;

/**
 * An address as the user is typing it, split into its parts.
 */
public class AddressDraft {
    private String city;
    private String house;

    public String getCity() {
        return city;
    }

    public String getHouse() {
        return house;
    }
}
