/*
 * Keeps a local history of addresses in the database reached through DatabaseHolder, split into
 * unnamed recent entries and named favorites. Each public writer checks its input first and
 * returns a bad argument as an IOException passed to o_2.y, before any database work. Otherwise it
 * wraps the address in a t_2 chain given Schedulers.newThread() and Schedulers.io(), whose lambda
 * passes the chain's value to a private worker as channelValue. The workers look rows up by hash,
 * count visits, keep lists within 30 entries and then insert, update or delete rows. The readers
 * query the DAO directly on the calling thread.
 */
package address;

import android.text.TextUtils;

import address.history.HistoryAddress;

import app.database.DatabaseHolder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

import p8.b_2;
import p8.o_2;
import p8.t_2;

public class AddressManager {

    /**
     * Saves the address as a recent entry; a null address or empty title stops here with an
     * IOException and nothing touches the database.
     */
    public static b_2 saveRecentAddress(HistoryAddress address) {
        if (address == null) {
            return o_2.y(new IOException("Address can't be null")).N();
        }

        if (TextUtils.isEmpty(address.getTitle())) {
            return o_2.y(new IOException("Address title can't be empty")).N();
        }

        // Clearing the name on the caller's own object makes the saved row unnamed in both the
        // insert and the update path of updateRecentAddress.
        address.setName(null);

        return (
                t_2.q(address)
                        .D(Schedulers.newThread())
                        .u(Schedulers.io())
                        .r(r -> updateRecentAddress(address, r))
                        .p()
        );
    }

    // Removes the entries from index 29 on so that a new one fits into the limit of 30
    private static void trimRecentAddresses() {
        List<HistoryAddress> recentAddresses = getRecentAddresses();
        // Nothing is deleted below 30 entries; with 32 entries indexes 29, 30 and 31 go, leaving
        // 29, the last ones in ByDateComparator order.
        if (recentAddresses.size() >= 30) {
            for (int i = 0; i < recentAddresses.size(); i++) {
                if (i >= 29) {
                    HistoryAddress item = recentAddresses.get(i);
                    DatabaseHolder.getInstance()
                            .getDatabase()
                            .historyAddressDao()
                            .delete(item);
                }
            }
        }
    }

    /**
     * Ids of zero or below are rejected with IOException before any query; a positive id with no
     * row yields whatever findById returns.
     */
    public static HistoryAddress getSavedAddress(long id) throws IOException {
        if (id <= 0) {
            throw new IOException("Saved address must be grate than 0");
        }

        return DatabaseHolder.getInstance()
                .getDatabase()
                .historyAddressDao()
                .findById(id);
    }

    /**
     * The DAO list is sorted in place with ByDateComparator, and trimRecentAddresses relies on
     * this order to choose which entries to drop.
     */
    public static List<HistoryAddress> getRecentAddresses() {
        List<HistoryAddress> list = DatabaseHolder.getInstance()
                .getDatabase()
                .historyAddressDao()
                .getUnnamedAddresses();
        Collections.sort(list, new HistoryAddress.ByDateComparator());
        return list;
    }

    /**
     * Sorted with ByNameComparator; addFavoriteAddress and editFavoriteAddress scan this list for
     * name clashes, and addFavoriteAddress also checks its size against 30.
     */
    public static List<HistoryAddress> getFavoriteAddresses() {
        List<HistoryAddress> list = DatabaseHolder.getInstance()
                .getDatabase()
                .historyAddressDao()
                .getNamedAddresses();
        Collections.sort(list, new HistoryAddress.ByNameComparator());
        return list;
    }

    /**
     * Matches by hash only, so two addresses with equal hashes count as the same place whatever
     * their names or ids.
     */
    private static HistoryAddress findSavedAddress (HistoryAddress address) {
        return (
                DatabaseHolder
                        .getInstance()
                        .getDatabase()
                        .historyAddressDao()
                        .findByHash(address.getHash())
        );
    }

    /**
     * A null or empty list is rejected before anything is deleted, so this cannot be used to empty
     * the table.
     */
    public static b_2 saveAddresses(List<HistoryAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return o_2.y(new IOException("Address can't be null")).N();
        }

        return (
                t_2.q(addresses)
                        .D(Schedulers.newThread())
                        .u(Schedulers.io())
                        .r(r -> replaceAddresses(addresses, r))
                        .p()
        );
    }

    /**
     * Worker for saveRecentAddress. When a row with the same hash exists, the visit count becomes
     * the stored one plus one (4 becomes 5); otherwise the recent list is trimmed first so the
     * insert stays within 30.
     */
    private static HistoryAddress updateRecentAddress(HistoryAddress addressToSave, HistoryAddress channelValue) throws Exception {

        HistoryAddress existedAddress = findSavedAddress(addressToSave);

        if (existedAddress != null) {
            addressToSave.setVisits(existedAddress.getVisits() + 1);
            // Borrowing the stored sourceId turns the save into an update of that row instead of a
            // second insert; this happens only when the stored row is unnamed, so a favorite with
            // the same hash is left alone and a separate unnamed row is inserted.
            if (addressToSave.getSourceId() == null && TextUtils.isEmpty(existedAddress.getName())) {
                addressToSave.setSourceId(existedAddress.getSourceId());
            }
        } else {
            trimRecentAddresses();
        }

        // A new address has no row (and no id) yet, so it is inserted; a known one is updated.
        if (addressToSave.getSourceId() == null) {
            DatabaseHolder.getInstance()
                    .getDatabase()
                    .historyAddressDao()
                    .insertOrAbort(addressToSave);
            // Returns the chain's value unchanged; the DAO calls have no result to pass on.
            return channelValue;
        }

        // Every column is taken from addressToSave, with sourceId last, so the visit count set
        // above is written too.
        DatabaseHolder.getInstance()
                .getDatabase()
                .historyAddressDao()
                .updateAddress(
                        addressToSave.getTitle(),
                        addressToSave.getSubtitle(),
                        addressToSave.getEntrance(),
                        addressToSave.readLatitude(),
                        addressToSave.readLongitude(),
                        addressToSave.getPlaceId(),
                        addressToSave.getVisits(),
                        addressToSave.getLastUsed(),
                        addressToSave.getHash(),
                        addressToSave.getName(),
                        addressToSave.getKind(),
                        addressToSave.getSourceId()
                );

        return channelValue;
    }

    /**
     * Every row is deleted before the new list is inserted, so rows not in the list are gone
     * afterwards; the input list is returned, not channelValue.
     */
    private static List replaceAddresses (List addressToSave, List channelValue) throws Exception {

        DatabaseHolder.getInstance()
                .getDatabase()
                .historyAddressDao()
                .deleteAll();

        DatabaseHolder.getInstance()
                .getDatabase()
                .historyAddressDao()
                .insertOrReplaceList(addressToSave);

        return addressToSave;
    }

    /**
     * Worker for updateAddressWithChecks: counts a visit or trims the recent list like
     * updateRecentAddress, but always writes channelValue through insertOrReplaceAll, with no
     * separate update path for a known sourceId.
     */
    private static HistoryAddress updateAddress(HistoryAddress addressToSave, HistoryAddress channelValue) throws Exception{

        HistoryAddress existedAddress = findSavedAddress(addressToSave);

        if (existedAddress != null) {
            addressToSave.setVisits(existedAddress.getVisits() + 1);
        } else {
            trimRecentAddresses();
        }

        DatabaseHolder.getInstance()
                .getDatabase()
                .historyAddressDao()
                .insertOrReplaceAll(channelValue);

        return channelValue;
    }

    /**
     * Worker for addFavorite. Fails with IOException once 30 favorites exist, or when any
     * favorite's name equals the new one ignoring case, so "Home" clashes with "home".
     */
    private static HistoryAddress addFavoriteAddress(HistoryAddress addressToSave, HistoryAddress channelValue) throws Exception {

        List<HistoryAddress> favorites = getFavoriteAddresses();

        if (favorites.size() >= 30) {
            throw new IOException("Favorites list limit reached");
        }

        for (HistoryAddress item : favorites) {
            if (item != null && item.getName() != null && item.getName().equalsIgnoreCase(addressToSave.getName())) {
                throw new IOException("Item with the same name exists");
            }
        }

        // A place already stored becomes a favorite only while it has no name; the stored row
        // keeps its id, visits and other fields and takes just the new name.
        HistoryAddress address = findSavedAddress(addressToSave);

        if (address != null) {
            if (TextUtils.isEmpty(address.getName())) {
                // The name comes from channelValue, while the lookup and the checks above used
                // addressToSave.
                address.setName(channelValue.getName());

                DatabaseHolder.getInstance()
                        .getDatabase()
                        .historyAddressDao()
                        .updateAddress(
                                address.getTitle(),
                                address.getSubtitle(),
                                address.getEntrance(),
                                address.readLatitude(),
                                address.readLongitude(),
                                address.getPlaceId(),
                                address.getVisits(),
                                address.getLastUsed(),
                                address.getHash(),
                                address.getName(),
                                address.getKind(),
                                address.getSourceId()
                        );

                // Returns the stored row, not the chain's value.
                return address;

            } else {
                // A hash match that already has a name is reported with the same message as a name
                // clash.
                throw new IOException("Item with the same name exists");
            }
        } else {
            // A place not stored yet is inserted from channelValue, name included.
            DatabaseHolder.getInstance()
                    .getDatabase()
                    .historyAddressDao()
                    .insertOrAbort(channelValue);

            return channelValue;

        }
    }

    /**
     * Checks only for null and an empty title; unlike addFavorite and editFavorite, an empty name
     * is accepted.
     */
    public static b_2 updateAddressWithChecks(HistoryAddress address) {
        if (address == null) {
            return o_2.y(new IOException("Address can't be null")).N();
        }

        if (TextUtils.isEmpty(address.getTitle())) {
            return o_2.y(new IOException("Address title can't be empty")).N();
        }

        return (
                t_2.q(address)
                        .D(Schedulers.newThread())
                        .u(Schedulers.io())
                        .r(r -> updateAddress(address, r))
                        .p()
        );
    }

    /**
     * Worker for editFavorite. A name clash counts only against favorites with a different
     * sourceId, so saving a favorite under its own current name passes.
     */
    private static HistoryAddress editFavoriteAddress(HistoryAddress addressToSave, Integer addressId, HistoryAddress channelValue) throws Exception {
        List<HistoryAddress> favorites = getFavoriteAddresses();

        for (HistoryAddress item : favorites) {

            if (item != null && item.getName() != null){

                if (item.getName().equalsIgnoreCase(addressToSave.getName()) && ! item.getSourceId().equals(addressToSave.getSourceId())) {
                    throw new IOException("Item with the same name exists");
                }

            }
        }

        // When addressId points to another row than addressToSave's sourceId, that row is deleted
        // through a HistoryAddress carrying only the id: addressId 7 with sourceId 12 deletes row
        // 7, then updates row 12.
        if(addressId != null && !addressId.equals(addressToSave.getSourceId())) {
            HistoryAddress deletedAddress = new HistoryAddress();
            deletedAddress.setSourceId(addressId);

            DatabaseHolder.getInstance()
                    .getDatabase()
                    .historyAddressDao()
                    .delete(deletedAddress);
        }

        // Unlike addFavoriteAddress there is no limit check and no lookup by hash; all columns
        // come from addressToSave.
        DatabaseHolder.getInstance()
                .getDatabase()
                .historyAddressDao()
                .updateAddress(
                        addressToSave.getTitle(),
                        addressToSave.getSubtitle(),
                        addressToSave.getEntrance(),
                        addressToSave.readLatitude(),
                        addressToSave.readLongitude(),
                        addressToSave.getPlaceId(),
                        addressToSave.getVisits(),
                        addressToSave.getLastUsed(),
                        addressToSave.getHash(),
                        addressToSave.getName(),
                        addressToSave.getKind(),
                        addressToSave.getSourceId()
                );

        return channelValue;
    }

    /**
     * Requires a title and a non-empty name; the limit of 30 and name clashes are checked later by
     * addFavoriteAddress inside the chain, not here.
     */
    public static b_2 addFavorite(HistoryAddress address) {
        if (address == null) {
            return o_2.y(new IOException("Address can't be null")).N();
        }

        if (TextUtils.isEmpty(address.getTitle())) {
            return o_2.y(new IOException("Address title can't be empty")).N();
        }

        if (TextUtils.isEmpty(address.getName())) {
            return o_2.y(new IOException("Address name can't be empty")).N();
        }

        return (
                t_2.q(address)
                        .D(Schedulers.newThread())
                        .u(Schedulers.io())
                        .r(r -> addFavoriteAddress(address, r))
                        .p()
        );
    }

    /**
     * Returned as the DAO gives it, without the sorting that the recent and favorite lists get.
     */
    public static List<HistoryAddress> getAllAddresses(){
        return DatabaseHolder.getInstance().getDatabase().historyAddressDao().getAllAddresses();
    }

    /**
     * The search string goes to findBySubtitle unchanged, with no trimming or empty check here.
     */
    public static List<HistoryAddress> searchAddresses(String searchString) {
        return DatabaseHolder.getInstance()
                .getDatabase()
                .historyAddressDao()
                .findBySubtitle(searchString);
    }

    /**
     * Same checks as addFavorite; addressId may be null, and then no row is deleted before the
     * update.
     */
    public static b_2 editFavorite(HistoryAddress editAddress, Integer addressId) {
        if (editAddress == null) {
            return o_2.y(new IOException("Address can't be null")).N();
        }

        if (TextUtils.isEmpty(editAddress.getTitle())) {
            return o_2.y(new IOException("Address title can't be empty")).N();
        }

        if (TextUtils.isEmpty(editAddress.getName())) {
            return o_2.y(new IOException("Address name can't be empty")).N();
        }

        return (
                t_2.q(editAddress)
                        .D(Schedulers.newThread())
                        .u(Schedulers.io())
                        .r(r -> editFavoriteAddress(editAddress, addressId, r))
                        .p()
        );
    }
}
