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

    /** The street as chosen from the list. */
    private String text;
    private String title;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * What the user typed after the street: the house.
     */
    public void setExtra(String extra) {
        house = extra;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /** The street: the text chosen from the list. */
    public String getStreet() {
        return text;
    }
}
