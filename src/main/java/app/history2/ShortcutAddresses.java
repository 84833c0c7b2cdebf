/*
 * Keeps the selected shortcut address id under the "SelectedShortcutAddrId" preference key and
 * decides whether a list of client favourites differs from a list of history addresses. The
 * comparison treats exactly one null list as a change. It then checks the sizes, then both
 * directions of matching. Two entries match when name and departure text agree ignoring case and
 * both coordinates agree after NumberUtils.round with 6.
 */
package app.history2;

import java.util.List;

import address.history.HistoryAddress;

import app.address3.AddressBeforeCreating;
import app.address3.AddressData;

import app.util.NumberUtils;

import prefs.Preferences;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class ShortcutAddresses {
    public static void clearSelectedShortcutAddrId() {
        Preferences.remove("SelectedShortcutAddrId");
    }

    public static long getSelectedShortcutAddrId() {
        return Preferences.getLong("SelectedShortcutAddrId");
    }

    // A missing favourite or address counts as a match.
    private static boolean favouriteMatchesAddress(
            ClientInfo.Favourite favourite,
            HistoryAddress address
    ) {
        if (favourite == null || address == null) {
            return true;
        }

        AddressData addressData = new AddressData(favourite);
        // The departure part is joined with ", ". A null result becomes "", so two entries with no
        // departure text compare equal.
        String favDepartureTitle = addressData
                .formatPart(AddressData.Part.DEPARTURE, ", ");
        String favName = favourite.getName() == null ? "" : favourite.getName();
        String favDeparture = favDepartureTitle == null ? "" : favDepartureTitle;
        Double favLat = NumberUtils.round(favourite.getLatitude(), 6);
        Double favLon = NumberUtils.round(favourite.getLongitude(), 6);

        // The history address is wrapped in AddressBeforeCreating with the flag true before
        // formatting, while the favourite is formatted directly, so both sides give comparable
        // departure text.
        AddressData addrData = new AddressData(new AddressBeforeCreating(address), true);
        String addrDepartureTitle = addrData
                .formatPart(AddressData.Part.DEPARTURE, ", ");
        String addrName = address.getName() == null ? "" : address.getName();
        String addrDeparture = addrDepartureTitle == null ? "" : addrDepartureTitle;
        Double addrLat = NumberUtils.round(address.getLatitude(), 6);
        Double addrLon = NumberUtils.round(address.getLongitude(), 6);

        return favName.equalsIgnoreCase(addrName)
                && favDeparture.equalsIgnoreCase(addrDeparture)
                && favLat.equals(addrLat)
                && favLon.equals(addrLon);
    }

    private static boolean containsMatchingAddress(
            ClientInfo.Favourite favourite,
            List<HistoryAddress> addresses
    ) {
        for (HistoryAddress address : addresses) {
            if (favouriteMatchesAddress(favourite, address)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsMatchingFavourite(
            List<ClientInfo.Favourite> favourites,
            HistoryAddress address
    ) {
        for (ClientInfo.Favourite favourite : favourites) {
            if (favouriteMatchesAddress(favourite, address)) {
                return true;
            }
        }
        return false;
    }

    public static boolean favouritesChanged(
            List<HistoryAddress> userAddresses,
            List<ClientInfo.Favourite> favorites
    ) {
        if (userAddresses == null && favorites != null) {
            return true;
        }
        if (favorites == null && userAddresses != null) {
            return true;
        }

        if (userAddresses == null) {
            return false;
        }

        // Both lists are non-null from here. Different sizes count as a change without comparing
        // entries.
        if (userAddresses.size() != favorites.size()) {
            return true;
        }

        // Matching is checked both ways because equal sizes with duplicates can hide a difference.
        // Favourites [A, A] against addresses [A, B] pass this loop, but B finds no favourite
        // below. Null favourites are skipped, and null addresses match anything through the null
        // rule.
        for (ClientInfo.Favourite fav : favorites) {
            if (fav == null) {
                continue;
            }
            if (!containsMatchingAddress(fav, userAddresses)) {
                return true;
            }
        }

        for (HistoryAddress userAddress : userAddresses) {
            if (!containsMatchingFavourite(favorites, userAddress)) {
                return true;
            }
        }

        return false;
    }

    public static void setSelectedShortcutAddrId(long addrId) {
        // Zero or negative ids are ignored, so the previous stored id stays.
        if (addrId > 0) {
            Preferences.putLong("SelectedShortcutAddrId", addrId);
        }
    }
}
