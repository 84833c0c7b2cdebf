/*
 * Finds address suggestions for typed text or for a structured draft by combining several sources:
 * a local store, a legacy address search, a geocoder API, a street source and a remote geo search.
 * The low-level methods each query one source or chain; the rest compose them by appending lists
 * or by falling back when the first list comes back empty. Where a draft is given, most methods
 * build the query from its city, street and house. Otherwise the text is parsed into parts with
 * AddressUtils, and when no house is parsed the results are usually narrowed to points and
 * streets. Shared limits are computed once in the static block from AppConfig.
 */
package search;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;

import app.service.ServiceState;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import tf.GeoAddressSearch;
import tf.RegionHelper;
import uf.LocalAddressSource;
import address2.LegacyAddressSearch;
import wf.AddressApi;
import xf.StreetSource;
import yf.AddressDraft;
import yf.AddressParts;
import yf.SavedAddress;

class AddressSearcher {
    /**
     * Passed as the radius argument to every legacy search and set to ten times the configured
     * result count, so a count of 20 gives "200".
     */
    private static final String searchRadius;
    /**
     * Result count for the remote geo search, capped at 100: a count of 150 gives "100", and a
     * count of 20 gives "20".
     */
    private static final String resultLimit;
    /**
     * Method name passed to the geocoder API by both geocoder queries.
     */
    public static final String geocoderMethod;

    /**
     * Asks for 1.5 times the configured count but never fewer than 100. A count of 20 gives 30,
     * which is raised to 100; 80 gives 120; and because the cast truncates, 81 gives 121.
     */
    private int getSearchLimit() {
        return Math.max((int)((double)AppConfig.getResultsCount() * 1.5), 100);
    }

    /**
     * Gives the city ids joined by commas, or null when the city filter is off, so the geocoder
     * then gets no id restriction.
     */
    private String getJoinedIds() {
        return AppConfig.isCityFilterEnabled() ? TextUtils.join(",", HolderHelper.getCityIds()) : null;
    }

    /**
     * Parses the text, centres the search on a location derived from the parts, and sends a city
     * text or, only when there is none, the joined city ids. The house flags are set when a house
     * was parsed. A null reply (not an empty one) falls back to searchHouses with coordinates
     * required.
     */
    private ArrayList<SavedAddress> searchByGeocoder(String searchText) {
        String singleCharsNameRegex = AddressUtils.getSingleCharsNameRegex();
        AddressParts addressParts = AddressUtils.parseAddress(searchText, AddressUtils.getAddressPattern(), singleCharsNameRegex);
        Location sourceLocation = HolderHelper.getSearchCenter(addressParts);
        String textForSearch = HolderHelper.getTextForSearch(addressParts, searchText);
        ArrayList<SavedAddress> result = AddressApi.search(HolderHelper.getQueryText(addressParts),
                                               TextUtils.isEmpty(textForSearch) ? null : textForSearch,
                                               TextUtils.isEmpty(textForSearch) ? getJoinedIds() : null,
                                                   true,
                                               !TextUtils.isEmpty(addressParts.getHouse()),
                                                   true,
                                                   false,
                                                getSearchLimit(),
                                               sourceLocation.getLatitude(),
                                               sourceLocation.getLongitude(),
                                               HolderHelper.getProviderId(AddressSource.ProviderType.TM_GEO_SERVICE),
                                               !TextUtils.isEmpty(addressParts.getHouse()),
                                               geocoderMethod);
        return result != null ? result : searchHouses(searchText, null, true);
    }

    /**
     * Geocoder query built from the draft around the given point. City ids are sent only when the
     * draft has no city, and the limit is fixed at 100 instead of getSearchLimit. A null reply
     * falls back to searchHouses with coordinates required.
     */
    private ArrayList<SavedAddress> searchAddressByLocation(AddressDraft addressDraft, Location centralPoint) {
        ArrayList<String> cityIds = HolderHelper.getCityIds();

        ArrayList<SavedAddress> addresses = AddressApi.search(HolderHelper.getDraftQueryText(addressDraft),
                                                      HolderHelper.formatCityText(addressDraft.getCity()),
                                                      TextUtils.isEmpty(addressDraft.getCity()) ? TextUtils.join(",", cityIds) : null,
                                                      false,
                                                      true,
                                                      false,
                                                      false,
                                                      100,
                                                      centralPoint.getLatitude(),
                                                      centralPoint.getLongitude(),
                                                      HolderHelper.getProviderId(AddressSource.ProviderType.TM_GEO_SERVICE),
                                                      !TextUtils.isEmpty(addressDraft.getHouse()),
                                                      geocoderMethod);
        return addresses != null ? addresses : searchHouses(null, addressDraft, true);
    }

    /**
     * Local results come first, with street results appended to the same list.
     */
    ArrayList<SavedAddress> searchAll(String searchText, AddressDraft addressDraft) {
        ArrayList<SavedAddress> addresses = searchLocal(searchText, addressDraft);
        addresses.addAll(searchStreets(searchText, addressDraft));
        return  addresses;
    }

    /**
     * Remote search runs only when local search returns an empty, non-null list. It is called with
     * the text and no draft, so the user id prefix and the point/street narrowing of
     * searchRemoteAddresses apply.
     */
    ArrayList<SavedAddress> searchWithFallback(String searchText, AddressDraft addressDraft, double radius) {
        ArrayList<SavedAddress> addresses = searchLocal(searchText, addressDraft);
        if (addresses != null && addresses.isEmpty()) {
            ArrayList<SavedAddress> remoteAddresses = searchRemoteAddresses(searchText, null);
            if (remoteAddresses != null && !remoteAddresses.isEmpty()) {
                addresses.addAll(remoteAddresses);
            }
        }
        return addresses;
    }

    /**
     * Street search is used only when local search finds nothing.
     */
    ArrayList<SavedAddress> searchOrFallback(String searchText, AddressDraft addressDraft) {
        ArrayList<SavedAddress> addresses = searchLocal(searchText, addressDraft);
        if (addresses.isEmpty()) {
            addresses.addAll(searchStreets(searchText, addressDraft));
        }
        return addresses;
    }

    ArrayList<SavedAddress> searchPrecise(String searchText, AddressDraft addressDraft) {
        return searchHousesStrict(searchText, addressDraft);
    }

    /**
     * House results are fetched without the coordinate requirement, and street results are
     * appended; a null house list is returned as null.
     */
    ArrayList<SavedAddress> searchMerged(String searchText, AddressDraft addressDraft) {
        ArrayList<SavedAddress> houses = searchHouses(searchText, addressDraft, false);
        ArrayList<SavedAddress> streets = searchStreets(searchText, addressDraft);
        if (houses != null) {
            houses.addAll(streets);
        }
        return houses;
    }

    /**
     * Works like searchWithFallback, but the first pass is the legacy house search instead of the
     * local store.
     */
    ArrayList<SavedAddress> searchRemoteWithFallback(String searchText, AddressDraft addressDraft, double radius) {
        ArrayList<SavedAddress> addresses = searchHouses(searchText, addressDraft, false);

        if (addresses != null && addresses.isEmpty()) {
            ArrayList<SavedAddress> remoteAddresses = searchRemoteAddresses(searchText, null);
            if (remoteAddresses != null && !remoteAddresses.isEmpty()) {
                addresses.addAll(remoteAddresses);
            }
        }
        return addresses;
    }

    /**
     * Street search fills in only when the house search returns an empty, non-null list.
     */
    ArrayList<SavedAddress> searchRemoteOrLocal(String searchText, AddressDraft addressDraft) {
        ArrayList<SavedAddress> addresses = searchHouses(searchText, addressDraft, false);
        if (addresses != null && addresses.isEmpty()) {
            addresses.addAll(searchStreets(searchText, addressDraft));
        }
        return addresses;
    }

    /**
     * Returns an empty list when both inputs are null; otherwise it returns the combined results
     * with the text-search results appended. A null text makes searchByText return null, and that
     * case is skipped.
     */
    ArrayList<SavedAddress> searchCombinedAll(String searchText, AddressDraft addressDraft) {
        if (searchText == null && addressDraft == null) {
            return new ArrayList<SavedAddress>();
        }
        ArrayList<SavedAddress> addresses = searchCombined(searchText, addressDraft);
        ArrayList<SavedAddress> textSearch = searchByText(searchText);
        if (addresses != null && textSearch != null &&  !textSearch.isEmpty()) {
            addresses.addAll(textSearch);
        }
        return addresses;
    }

    /**
     * Returns the combined results with every house result appended after them.
     */
    ArrayList<SavedAddress> searchCombinedMerged(String searchText, AddressDraft addressDraft) {
        ArrayList<SavedAddress> addresses = searchCombined(searchText, addressDraft);
        ArrayList<SavedAddress> houses = searchHouses(searchText, addressDraft, false);
        if (addresses != null) {
            addresses.addAll(houses);
        }
        return addresses;
    }

    ArrayList<SavedAddress> searchCombinedStreets(String searchText, AddressDraft addressDraft) {
        ArrayList<SavedAddress> addresses = searchCombined(searchText, addressDraft);
        ArrayList<SavedAddress> streets = searchStreets(searchText, addressDraft);
        if (addresses != null && streets != null && !streets.isEmpty()) {
            addresses.addAll(streets);
        }
        return addresses;
    }

    /**
     * Text search runs only when the combined search returns an empty list; null text yields null
     * there and nothing is added.
     */
    ArrayList<SavedAddress> searchCombinedFallback(String searchText, AddressDraft addressDraft) {
        if (searchText == null && addressDraft == null) {
            return new ArrayList<SavedAddress>();
        }
        ArrayList<SavedAddress> addresses = searchCombined(searchText, addressDraft);
        if (addresses != null && addresses.isEmpty()) {
            ArrayList<SavedAddress> textSearch = searchByText(searchText);
            if (textSearch != null) {
                addresses.addAll(textSearch);
            }
        }
        return addresses;
    }

    /**
     * Streets are added only when the combined search yields an empty, non-null list.
     */
    ArrayList<SavedAddress> searchCombinedOrStreets(String searchText, AddressDraft addressDraft) {
        ArrayList<SavedAddress> addresses = searchCombined(searchText, addressDraft);
        if (addresses != null && addresses.isEmpty()) {
            ArrayList<SavedAddress> streets = searchStreets(searchText, addressDraft);
            if (streets != null) {
                addresses.addAll(streets);
            }
        }
        return addresses;
    }

    /**
     * With no text, the query is built from the draft's city and street, so city "A" and street
     * "B" give "A B, ". With text and no draft, the user id is prefixed when one is set. With
     * both, the text is used alone.
     */
    ArrayList<SavedAddress> searchRemoteAddresses(String searchText, AddressDraft addressDraft) {
        String apiKey = ServiceState.getInstance().getApiKey();
        String mapKey = ServiceState.getInstance().getMapKey();
        String locale = RegionHelper.getLocale();
        String query = searchText;

        if (query == null && addressDraft != null) {
            query = addressDraft.getCity() +" "+ addressDraft.getStreet() +", ";
        } else if (addressDraft == null && query != null) {
            String userId = ServiceState.getInstance().getUserId();
            if (userId != null && !userId.isEmpty()) {
                query = userId +" "+ query;
            }
        }

        // The keyed search is used only when locale and both keys are known
        boolean useTmApi = !TextUtils.isEmpty(locale)
                        && !TextUtils.isEmpty(apiKey)
                        && !TextUtils.isEmpty(mapKey);
        // Without the keyed search, the configured search region is sent and locale and both keys
        // are null; with it, the region is null, so exactly one of the two groups is filled.
        ArrayList<SavedAddress> addresses = GeoAddressSearch.search(
                query,
                useTmApi ? null : String.valueOf(AppConfig.getSearchRegion()),
                resultLimit,
                AppConfig.getSearchLanguage(),
                useTmApi ? locale : null,
                useTmApi ? apiKey : null,
                useTmApi ? mapKey : null
        );

        String singleCharsNameRegex = AddressUtils.getSingleCharsNameRegex();
        // The built query, not the raw text, is parsed, so a user id prefix is part of what is
        // checked for a house.
        AddressParts addressParts = AddressUtils.parseAddress(query, AddressUtils.getAddressPattern(), singleCharsNameRegex);

        // With a draft, only points and houses are kept. Without one, points and streets are kept
        // when no house was parsed, and the list is left unfiltered when a house was found.
        if (addressDraft != null) {
            addresses = ListenerHolder.filterByTypes(
                    addresses,
                    SavedAddress.AddressKind.POINT,
                    SavedAddress.AddressKind.HOUSE
            );
        } else if (TextUtils.isEmpty(addressParts.getHouse())) {
            addresses = ListenerHolder.filterByTypes(
                    addresses,
                    SavedAddress.AddressKind.POINT,
                    SavedAddress.AddressKind.STREET
            );
        }
        return addresses;
    }

    /**
     * Null text gives null, not an empty list. The parsed street and house are joined by a space,
     * so street "Main" with house "5" gives "Main 5". The city filter is resolved from the text,
     * and the house flag is set when a house was parsed.
     */
    ArrayList<SavedAddress> searchByText(String searchText) {
        if (searchText == null) {
            return null;
        }
        String singleCharsNameRegex = AddressUtils.getSingleCharsNameRegex();
        AddressParts addressParts = AddressUtils.parseAddress(searchText, AddressUtils.getAddressPattern(), singleCharsNameRegex);
        String fullAddress = addressParts.getStreet() + (!TextUtils.isEmpty(addressParts.getHouse()) ? " "+ addressParts.getHouse() : "");
        String filter = HolderHelper.resolveCity(searchText, addressParts);

        ArrayList<SavedAddress> foundAddresses = LegacyAddressSearch.searchLegacyAddresses(fullAddress,
                null, filter,
                searchRadius,
                true,
                false ,
                !TextUtils.isEmpty(addressParts.getHouse()),
                true) ;
        return foundAddresses;
    }

    /**
     * A draft is searched field by field. Text is parsed, its street is normalized against the
     * parsed city, and then it is searched by parts; without a parsed house, the text results keep
     * only points and streets.
     */
    ArrayList<SavedAddress> searchLocal(String searchText, AddressDraft addressDraft) {
        ArrayList<SavedAddress> addresses;
        if (addressDraft != null) {
            addresses = LocalAddressSource.searchByFields(addressDraft.getCity(), addressDraft.getStreet(), addressDraft.getHouse());
        } else {
            String singleCharsNameRegex = AddressUtils.getSingleCharsNameRegex();
            AddressParts addressParts = AddressUtils.parseAddress(searchText, AddressUtils.getAddressPattern(), singleCharsNameRegex);
            addressParts.setStreet(AddressUtils.normalizeStreet(addressParts.getStreet(), addressParts.getCity()));
            addresses = LocalAddressSource.searchByParts(addressParts);
            if (TextUtils.isEmpty(addressParts.getHouse())) {
                addresses = ListenerHolder.filterByTypes(addresses, SavedAddress.AddressKind.POINT, SavedAddress.AddressKind.STREET);
            }
        }
        return addresses;
    }

    /**
     * With a draft, the street is passed first, then the draft house as filter and the city as
     * house; null fields become empty strings, and only houses are kept. With text, house and
     * building are trimmed and joined, so "12" and "2" give "12 2" and two empty values give null,
     * and the city filter comes from the text.
     */
    ArrayList<SavedAddress> searchHouses(String searchText, AddressDraft addressDraft, boolean coordinatesRequired) {
        ArrayList<SavedAddress> addresses;

        if (addressDraft != null) {
            String filter = addressDraft.getHouse() != null ? addressDraft.getHouse() : "";
            String house = addressDraft.getCity() != null ? addressDraft.getCity() : "";
            addresses = LegacyAddressSearch.searchLegacyAddresses(addressDraft.getStreet(),
                    filter,
                    house,
                    searchRadius,
                    coordinatesRequired,
                    true,
                    true,
                    false) ;
            addresses = ListenerHolder.filterByTypes(addresses, SavedAddress.AddressKind.HOUSE);
        } else {
            String singleCharsNameRegex = AddressUtils.getSingleCharsNameRegex();
            AddressParts addressParts = AddressUtils.parseAddress(searchText, AddressUtils.getAddressPattern(), singleCharsNameRegex);
            String streetWithHouse = (addressParts.getHouse().trim() +" "+ addressParts.getBuilding().trim()).trim();
            streetWithHouse = TextUtils.isEmpty(streetWithHouse) ? null : streetWithHouse;
            String filter = HolderHelper.resolveCity(searchText, addressParts);

            addresses = LegacyAddressSearch.searchLegacyAddresses(
                    addressParts.getStreet().trim(),
                    streetWithHouse,
                    filter,
                    searchRadius,
                    coordinatesRequired,
                    true,
                    false,
                    false);
            if (TextUtils.isEmpty(addressParts.getHouse())) {
                addresses = ListenerHolder.filterByTypes(addresses, SavedAddress.AddressKind.POINT, SavedAddress.AddressKind.STREET);
            }
        }
        return addresses;
    }

    /**
     * Takes the same inputs and follows the same branches as searchHouses, but coordinates are
     * never required and the last legacy flag is true in both branches.
     */
    ArrayList<SavedAddress> searchHousesStrict(String searchText, AddressDraft addressDraft) {
        ArrayList<SavedAddress> addresses;

        if (addressDraft != null) {
            String filter = addressDraft.getHouse() != null ? addressDraft.getHouse() : "";
            String house = addressDraft.getCity() != null ? addressDraft.getCity() : "";
            addresses = LegacyAddressSearch.searchLegacyAddresses(addressDraft.getStreet(),
                    filter,
                    house,
                    searchRadius,
                    false,
                    true,
                    true,
                    true) ;
            addresses = ListenerHolder.filterByTypes(addresses, SavedAddress.AddressKind.HOUSE);
        } else {
            String singleCharsNameRegex = AddressUtils.getSingleCharsNameRegex();
            AddressParts addressParts = AddressUtils.parseAddress(searchText, AddressUtils.getAddressPattern(), singleCharsNameRegex);
            String streetWithHouse = (addressParts.getHouse().trim() +" "+ addressParts.getBuilding().trim()).trim();
            streetWithHouse = TextUtils.isEmpty(streetWithHouse) ? null : streetWithHouse;
            String filter = HolderHelper.resolveCity(searchText, addressParts);

            addresses = LegacyAddressSearch.searchLegacyAddresses(
                    addressParts.getStreet().trim(),
                    streetWithHouse,
                    filter,
                    searchRadius,
                    false,
                    true,
                    false,
                    true);
            if (TextUtils.isEmpty(addressParts.getHouse())) {
                addresses = ListenerHolder.filterByTypes(addresses, SavedAddress.AddressKind.POINT, SavedAddress.AddressKind.STREET);
            }
        }
        return addresses;
    }

    /**
     * Empty inputs give an empty list. The text is parsed first to find the search centre, even in
     * the draft branch. Draft branch: location search, falling back to houses when the result is
     * null or empty, then narrowed by the draft and to houses only. Text branch: geocoder, falling
     * back to houses, filtered by parts when the city filter is on or the helper asks for it, then
     * narrowed to points and streets when no house was parsed.
     */
    ArrayList<SavedAddress> searchCombined(String searchText, AddressDraft addressDraft) {
        if (searchText == null && addressDraft == null) {
            return new ArrayList<SavedAddress>();
        }
        String singleCharsNameRegex = AddressUtils.getSingleCharsNameRegex();
        AddressParts addressParts = AddressUtils.parseAddress(searchText, AddressUtils.getAddressPattern(), singleCharsNameRegex);
        Location sourceLocation = HolderHelper.getSearchCenter(addressParts);
        ArrayList<SavedAddress> addresses;

        if (addressDraft != null) {
            addresses = searchAddressByLocation(addressDraft, sourceLocation);
            addresses = addresses == null || addresses.isEmpty() ? searchHouses(searchText, addressDraft, false) :
                                                                   addresses;
            addresses = ListenerHolder.filterByDraft(addresses, addressDraft);
            addresses = ListenerHolder.filterByTypes(addresses, SavedAddress.AddressKind.HOUSE);
        } else {
            addresses = searchByGeocoder(searchText);
            if (addresses == null || addresses.isEmpty()) {
                addresses = searchHouses(searchText, null, false);
            }
            if (AppConfig.isCityFilterEnabled() || HolderHelper.shouldFilterResults(addressParts, searchText)) {
                addresses = ListenerHolder.filterByParts(addresses, addressParts, searchText);
            }
            // The house check below uses a fresh parse of the original text.
            addressParts = AddressUtils.parseAddress(searchText, AddressUtils.getAddressPattern(), singleCharsNameRegex);
            if (TextUtils.isEmpty(addressParts.getHouse())) {
                addresses = ListenerHolder.filterByTypes(addresses, SavedAddress.AddressKind.POINT, SavedAddress.AddressKind.STREET);
            }
        }
        return addresses;
    }

    /**
     * With a draft, the street and house are joined, adding the house only when it is non-null,
     * and the results are narrowed by city only when the draft has one. Otherwise the raw text is
     * searched. Both branches pass the current raw coordinates and location string.
     */
    ArrayList<SavedAddress> searchStreets(String searchText, AddressDraft addressDraft) {
        ArrayList<SavedAddress> addresses;
        if (addressDraft != null) {
            String streetWithHouse = addressDraft.getStreet() + (addressDraft.getHouse() != null ? " "+ addressDraft.getHouse() : "");
            addresses = StreetSource.search(streetWithHouse,
                    ServiceState.getInstance().getRawCoordinates(),
                    ServiceState.getInstance().getLocationString());
            if (addressDraft.getCity() != null) {
                addresses = ListenerHolder.filterByCity(addresses, addressDraft.getCity());
            }
        } else {
            addresses = StreetSource.search(searchText,
                                                       ServiceState.getInstance().getRawCoordinates(),
                                                       ServiceState.getInstance().getLocationString());
        }
        return addresses;
    }

    static {
        // Runs once at class load, so later AppConfig changes do not alter these limits.
        resultLimit = String.valueOf(Math.min(AppConfig.getResultsCount(), 100));
        searchRadius = String.valueOf(AppConfig.getResultsCount() * 10);
        geocoderMethod = TaxophoneApiParamsKeeper.geocoderSearchMethod();
    }
}
