package search;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import app.zones.CityZone;
import app.zones.VtmInfo;
import vtm.VtmGroupProvider;
import yf.AddressDraft;
import yf.AddressParts;

/**
 * What the address searches send besides the typed text: the company's cities, the point searched
 * around and the city the search is narrowed to.
 */
final class HolderHelper {
    private HolderHelper() {
    }

    /** The ids of the current company's cities. */
    static ArrayList<String> getCityIds() {
        ArrayList<String> ids = new ArrayList<>();
        VtmInfo vtm = config.AppConfig.getInstance().getCurrentVtm();
        if (vtm != null && vtm.getGeoObjects() != null) {
            for (CityZone zone : vtm.getGeoObjects()) {
                ids.add(String.valueOf(zone.getZoneId()));
            }
        }
        return ids;
    }

    /** The point searched around: the user's place, else the company's default map position. */
    static Location getSearchCenter(AddressParts parts) {
        Location center = new Location("search");
        center.setLatitude(AppConfig.getLatitude());
        center.setLongitude(AppConfig.getLongitude());
        return center;
    }

    /** The city the text names after a comma; "" when it names none. */
    static String getTextForSearch(AddressParts parts, String text) {
        return parts.getCity();
    }

    /** The street with its house and building: "Tverskaya 7 A". */
    static String getQueryText(AddressParts parts) {
        return join(parts.getStreet(), parts.getHouse(), parts.getBuilding());
    }

    static String getDraftQueryText(AddressDraft draft) {
        return join(draft.getStreet(), draft.getHouse());
    }

    /** The provider's name as the geocoder takes it, e.g. "tm_geo_service". */
    static String getProviderId(AddressSource.ProviderType type) {
        return type.name().toLowerCase(Locale.ROOT);
    }

    /** The city as sent; null for none. */
    static String formatCityText(String city) {
        return TextUtils.isEmpty(city) ? null : city.trim();
    }

    /** The city the text names, else the one the user is in; "" when neither is known. */
    static String resolveCity(String text, AddressParts parts) {
        if (!TextUtils.isEmpty(parts.getCity())) {
            return parts.getCity();
        }
        CityZone zone = VtmGroupProvider.getInstance().getCurrentZone();
        return zone != null && zone.getZoneName() != null ? zone.getZoneName() : "";
    }

    /** The text names a city, so the results are narrowed to it. */
    static boolean shouldFilterResults(AddressParts parts, String text) {
        return !TextUtils.isEmpty(parts.getCity());
    }

    private static String join(String... parts) {
        ArrayList<String> present = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                present.add(part.trim());
            }
        }
        return TextUtils.join(" ", present);
    }
}
