package search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import yf.AddressDraft;
import yf.AddressParts;
import yf.SavedAddress;

/**
 * Narrows address search results. Each filter gives a new list, and null (no answer) for null.
 */
final class ListenerHolder {
    private ListenerHolder() {
    }

    /** The results of the given kinds. */
    static ArrayList<SavedAddress> filterByTypes(ArrayList<SavedAddress> addresses, SavedAddress.AddressKind... kinds) {
        return filter(addresses, address -> Arrays.asList(kinds).contains(address.getKind()));
    }

    /** The results at the draft's house, when it has one. */
    static ArrayList<SavedAddress> filterByDraft(ArrayList<SavedAddress> addresses, AddressDraft draft) {
        return filter(addresses, address -> draft.getHouse() == null || draft.getHouse().equalsIgnoreCase(address.getHouse()));
    }

    /** The results in the city the text names, else in the user's city. */
    static ArrayList<SavedAddress> filterByParts(ArrayList<SavedAddress> addresses, AddressParts parts, String text) {
        return filterByCity(addresses, HolderHelper.resolveCity(text, parts));
    }

    static ArrayList<SavedAddress> filterByCity(ArrayList<SavedAddress> addresses, String city) {
        return filter(addresses, address -> city.isEmpty() || city.equalsIgnoreCase(address.getCity()));
    }

    private static ArrayList<SavedAddress> filter(ArrayList<SavedAddress> addresses, Predicate<SavedAddress> keep) {
        if (addresses == null) {
            return null;
        }
        ArrayList<SavedAddress> kept = new ArrayList<>();
        for (SavedAddress address : addresses) {
            if (keep.test(address)) {
                kept.add(address);
            }
        }
        return kept;
    }
}
