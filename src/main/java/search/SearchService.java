package search;

import vtm.VtmGroupProvider;
import app.zones.CityZone;
import java.util.ArrayList;

import address.OrderQuery;
import address2.AddressSearch;
import address2.LegacyAddressSearch;
import il.SavedAddressType;
import search.GeoServiceConfig.ProviderType;
import yf.AddressDraft;
import yf.SavedAddress;

/**
 * The address searches on the company's server: what lies at a map point, and addresses by text.
 */
public class SearchService {
    /** How far around a map point addresses are looked for, in metres. */
    private static final double POINT_RADIUS_M = 300;

    private static final SearchService instance = new SearchService();

    public static SearchService getInstance() {
        return instance;
    }

    /**
     * The "geo_provider" setting by constant name, any case; the company's own server when unset.
     */
    public ProviderType getProviderType() {
        String value = config.AppConfig.getInstance().getString("geo_provider");
        if (value != null) {
            for (ProviderType type : ProviderType.values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
        }
        return ProviderType.TAXI_MASTER;
    }

    /**
     * The addresses at the query's point, nearest first.
     */
    public ArrayList<SavedAddress> loadOrders(OrderQuery query) {
        ProviderType type = getProviderType();
        return AddressSearch.searchAddresses(query, POINT_RADIUS_M, type == ProviderType.TAXI_MASTER_AND_GOOGLE,
                true, type == ProviderType.TAXI_MASTER_THEN_DOUBLE_GIS || type == ProviderType.TAXI_MASTER_AND_DOUBLE_GIS_BY_TM);
    }

    /**
     * The streets, houses and places matching the typed text (or the draft), by the company's
     * providers: the geocoder with the company's server, the company's server then the second or
     * third provider, the company's server searching the third's data, the second or third provider
     * alone (their results carry those names). Otherwise the company's server, in the draft's city
     * when it has one, else in the current city. The searcher is made
     * at the first search, so its limits come from the loaded settings.
     */
    public ArrayList<SavedAddress> loadRoutes(String text, AddressDraft address, SavedAddressType addressType) {
        AddressSearcher searcher = new AddressSearcher();
        switch (getProviderType()) {
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                return searcher.searchCombined(text, address);
            case TAXI_MASTER_THEN_YANDEX:
                return searcher.searchRemoteWithFallback(text, address, POINT_RADIUS_M);
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                return searcher.searchRemoteOrLocal(text, address);
            case TAXI_MASTER_AND_DOUBLE_GIS_BY_TM:
                return searcher.searchPrecise(text, address);
            case YANDEX:
                return searcher.searchRemoteAddresses(text, address);
            case DOUBLE_GIS:
                return searcher.searchStreets(text, address);
            default:
                break;
        }
        CityZone zone = VtmGroupProvider.getInstance().getCurrentZone();
        String city = address != null && address.getCity() != null ? address.getCity()
                : zone != null && zone.getZoneName() != null ? zone.getZoneName() : "";
        String house = address != null && address.getHouse() != null ? address.getHouse() : "";
        String street = text != null ? text : address != null ? address.getText() : null;
        return LegacyAddressSearch.searchLegacyAddresses(street, house, city, "", true, true, !city.isEmpty(), false);
    }
}
