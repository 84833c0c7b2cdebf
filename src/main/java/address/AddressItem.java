package address;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import search.AddressSource;
import yf.SavedAddress;

/**
 * A search result given as city, street, house and point name. A named point is titled by its
 * name with the street, house and city under it; otherwise the title is the street and house and
 * the subtitle is the city.
 */
public class AddressItem extends SavedAddress {

    public AddressItem(String street, String house, String city, String point, OrderQuery location,
                       AddressKind kind, AddressSource.ProviderType providerType) {
        super(TextUtils.isEmpty(point) ? join(street, house) : point,
                TextUtils.isEmpty(point) ? city : join(street, house, city),
                city,
                location != null ? location.getLatitude() : 0,
                location != null ? location.getLongitude() : 0,
                kind,
                providerType);
    }

    /**
     * Joins the non-empty parts with ", ".
     */
    private static String join(String... parts) {
        List<String> present = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                present.add(part);
            }
        }
        return TextUtils.join(", ", present);
    }
}
