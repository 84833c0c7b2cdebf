package uf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import address.AddressItem;
import address.AddressManager;
import address.OrderQuery;
import address.history.HistoryAddress;
import search.AddressSource;
import yf.AddressParts;
import yf.SavedAddress;

/**
 * The addresses kept on the device (recent and favourite) that match a typed address. Reads the
 * database, so it runs off the main thread.
 */
public class LocalAddressSource {

    /** The kept addresses whose title holds the street and house and whose city line the city. */
    public static ArrayList<SavedAddress> searchByFields(String city, String street, String house) {
        List<HistoryAddress> kept = new ArrayList<>(AddressManager.getRecentAddresses());
        kept.addAll(AddressManager.getFavoriteAddresses());
        ArrayList<SavedAddress> found = new ArrayList<>();
        for (HistoryAddress address : kept) {
            String title = lower(address.getTitle());
            if (title.contains(lower(street)) && title.contains(lower(house)) && lower(address.getSubtitle()).contains(lower(city))) {
                found.add(new AddressItem(address.getTitle(), null, address.getSubtitle(), null,
                        new OrderQuery(address.getLatitude(), address.getLongitude()),
                        address.getKind() != 0 ? SavedAddress.AddressKind.POINT : SavedAddress.AddressKind.HOUSE,
                        AddressSource.ProviderType.LOCAL));
            }
        }
        return found;
    }

    public static ArrayList<SavedAddress> searchByParts(AddressParts parts) {
        return searchByFields(parts.getCity(), parts.getStreet(), parts.getHouse());
    }

    private static String lower(String text) {
        return text != null ? text.toLowerCase(Locale.ROOT) : "";
    }
}
