package yf;

/**
 * A typed address read into its parts: "Tverskaya 7 A, Moscow" is the street "Tverskaya", the house
 * "7", the building "A" and the city "Moscow". A part the text lacks is "".
 */
public class AddressParts {
    private String street;
    private final String house;
    private final String building;
    private final String city;

    public AddressParts(String street, String house, String building, String city) {
        this.street = street != null ? street : "";
        this.house = house != null ? house : "";
        this.building = building != null ? building : "";
        this.city = city != null ? city : "";
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street != null ? street : "";
    }

    public String getHouse() {
        return house;
    }

    public String getBuilding() {
        return building;
    }

    public String getCity() {
        return city;
    }
}
