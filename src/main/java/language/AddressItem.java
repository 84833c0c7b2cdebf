package language;

/**
 * A language the app can be shown in: its code and whether it is the device's own (SYSTEM), the
 * app's default or a usual one. Two items are equal when code and type are.
 */
public class AddressItem {

    public enum AddressType {
        SYSTEM, DEFAULT, USUAL
    }

    private final String languageCode;
    private final AddressType type;

    public AddressItem(String languageCode, AddressType type) {
        this.languageCode = languageCode;
        this.type = type;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public AddressType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AddressItem that = (AddressItem) o;
        return type == that.type
                && (languageCode == null ? that.languageCode == null : languageCode.equals(that.languageCode));
    }

    @Override
    public int hashCode() {
        return 31 * (languageCode != null ? languageCode.hashCode() : 0) + (type != null ? type.hashCode() : 0);
    }
}
