package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import address.AddressManager;
import address.history.HistoryAddress;

import app.address3.AddressBeforeCreating;

import il.SavedAddressType;

import menustate.MenuDisplayingType;

import p8.b_2;
import p8.v_2;

import yf.SavedAddress;

/**
 * The client's saved addresses: the ones an order was sent with go to the recent history, and the
 * address chosen from the saved ones for each end of the route is kept until it is cleared.
 */
public class SavedAddressesProvider {
    private static final SavedAddressesProvider instance = new SavedAddressesProvider();

    private final Map<SavedAddressType, SavedAddress> selection = new EnumMap<>(SavedAddressType.class);
    private SavedAddressType addressType;
    private MenuDisplayingType menuDisplayingType;

    public static SavedAddressesProvider getInstance() {
        return instance;
    }

    /**
     * The addresses of a created order are saved as recent, then the answer goes on unchanged.
     */
    public <T> v_2<T> saveOrderAddresses(List<AddressBeforeCreating> addresses, T response) {
        return saveRecent(addresses).g(p8.t_2.q(response));
    }

    /**
     * The same for the addresses of a changed order.
     */
    public <T> v_2<T> saveFeedbackAddresses(List<AddressBeforeCreating> addresses, T result) {
        return saveRecent(addresses).g(p8.t_2.q(result));
    }

    private b_2 saveRecent(List<AddressBeforeCreating> addresses) {
        b_2 chain = b_2.h();
        if (addresses != null) {
            for (AddressBeforeCreating address : addresses) {
                if (address != null && address.isValid()) {
                    chain = chain.e(AddressManager.saveRecentAddress(new HistoryAddress(address)));
                }
            }
        }
        return chain;
    }

    public SavedAddress getSelectedAddress(SavedAddressType type) {
        return selection.get(type);
    }

    public void clearSelection(SavedAddressType type) {
        selection.remove(type);
    }

    /**
     * The end of the route the main menu fills next, e.g. from a past order.
     */
    public void setAddressType(SavedAddressType type) {
        addressType = type;
    }

    public SavedAddressType getSelectedAddressType() {
        return addressType;
    }

    /**
     * The main menu's mode for filling it.
     */
    public void setMenuDisplayingType(MenuDisplayingType type) {
        menuDisplayingType = type;
    }

    private AddressBeforeCreating editedAddress;

    /**
     * The favourite address being edited on the map, as the pin last found it.
     */
    public AddressBeforeCreating getEditedAddress() {
        return editedAddress;
    }

    public void setEditedAddress(AddressBeforeCreating address) {
        editedAddress = address;
    }

    /**
     * The addresses the client's orders went to, newest first, read off the main thread.
     */
    public io.reactivex.Single<List<HistoryAddress>> loadRecentAddresses() {
        return io.reactivex.Single.fromCallable(AddressManager::getRecentAddresses);
    }

    public io.reactivex.Single<List<HistoryAddress>> loadFavoriteAddresses() {
        return io.reactivex.Single.fromCallable(AddressManager::getFavoriteAddresses);
    }

    /**
     * The favourites of the company group. They are kept on the device, which works with one
     * company's app at a time, so all of them belong to it.
     */
    public List<HistoryAddress> filterByGroup(List<HistoryAddress> favorites, String groupId) {
        return favorites;
    }

    private HistoryAddress currentAddress;

    /**
     * The favourite being added or edited on the favourite-address screen; null for none.
     */
    public HistoryAddress getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(HistoryAddress address) {
        currentAddress = address;
    }

    public io.reactivex.Completable addFavorite(HistoryAddress address) {
        return AddressManager.addFavorite(address);
    }

    public io.reactivex.Completable updateFavorite(HistoryAddress address, Integer id) {
        return AddressManager.editFavorite(address, id);
    }

    public io.reactivex.Completable removeFavorite(HistoryAddress address) {
        return io.reactivex.Completable.fromAction(() -> app.database.DatabaseHolder.getInstance().getDatabase()
                .historyAddressDao().delete(address));
    }

    /**
     * How many favourites the client may keep (the store refuses more).
     */
    public int getFavoritesLimit() {
        return 30;
    }

    /**
     * The addresses nearest the location first; in their order when it is unknown.
     */
    public List<HistoryAddress> sortByLocation(List<HistoryAddress> addresses, android.location.Location location) {
        List<HistoryAddress> sorted = new java.util.ArrayList<>(addresses);
        if (location != null) {
            java.util.Collections.sort(sorted, java.util.Comparator.comparingDouble(address -> {
                float[] distance = new float[1];
                android.location.Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        address.getLatitude(), address.getLongitude(), distance);
                return distance[0];
            }));
        }
        return sorted;
    }
}
