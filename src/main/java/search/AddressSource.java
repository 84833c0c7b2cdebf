package search;

/**
 * Where an address search result came from.
 */
public class AddressSource {

    public enum ProviderType {
        TAXI_MASTER, LOCAL, GOOGLE, DOUBLE_GIS, TM_GEO_SERVICE, YANDEX
    }
}
