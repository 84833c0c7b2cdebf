/*
 * Queries and writes for stored history addresses. Reads either split the rows by whether they
 * have a name or find one by id or hash and several by subtitle. Writes take one address, a list
 * or varargs.
 */
package app.history2;

import java.util.Date;
import java.util.List;

import address.history.HistoryAddress;

/**
 * The history addresses table: recent addresses have no name, favourites have one.
 */
public interface HistoryAddressDao {

    List<HistoryAddress> getUnnamedAddresses();

    List<HistoryAddress> getNamedAddresses();

    List<HistoryAddress> getAllAddresses();

    HistoryAddress findById(long id);

    HistoryAddress findByHash(String hash);

    List<HistoryAddress> findBySubtitle(String subtitle);

    void insertOrAbort(HistoryAddress address);

    void insertOrReplaceList(List<HistoryAddress> addresses);

    void insertOrReplaceAll(HistoryAddress... addresses);

    /**
     * Every stored field is a separate argument, so a caller changing one field passes the current
     * values of the others too.
     */
    void updateAddress(String title, String subtitle, String entrance, double latitude, double longitude,
                       String placeId, int visits, Date lastUsed, String hash, String name, int kind, int id);

    void delete(HistoryAddress address);

    void deleteAll();

    void clearNames();
}
