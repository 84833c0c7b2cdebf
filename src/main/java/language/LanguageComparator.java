package language;

import java.util.Comparator;
import java.util.Locale;

/**
 * The device's own language first, then the others by their names in themselves, ignoring case.
 */
public class LanguageComparator implements Comparator<AddressItem> {

    @Override
    public int compare(AddressItem a, AddressItem b) {
        boolean aSystem = a.getType() == AddressItem.AddressType.SYSTEM;
        boolean bSystem = b.getType() == AddressItem.AddressType.SYSTEM;
        if (aSystem != bSystem) {
            return aSystem ? -1 : 1;
        }
        return nativeName(a).compareToIgnoreCase(nativeName(b));
    }

    private static String nativeName(AddressItem item) {
        Locale locale = new Locale(item.getLanguageCode());
        return locale.getDisplayLanguage(locale);
    }
}
