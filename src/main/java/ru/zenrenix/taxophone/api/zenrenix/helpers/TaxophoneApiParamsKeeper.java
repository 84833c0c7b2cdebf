package ru.zenrenix.taxophone.api.zenrenix.helpers;

/**
 * Fixed parameters of the server's requests.
 */
public class TaxophoneApiParamsKeeper {

    /** The geocoder's search method: the path of TMGeoserviceApiService.search. */
    public static String geocoderSearchMethod() {
        return "search";
    }
}
