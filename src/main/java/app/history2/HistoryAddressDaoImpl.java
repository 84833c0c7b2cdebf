/*
 * Reads and writes rows of the HistoryAddresses table through Room, mapping each row's twelve
 * columns to and from a HistoryAddress by column name. The constructor builds every insert, delete
 * and update statement once against the given database. Each write method wraps its statement in
 * beginTransaction, setTransactionSuccessful and endTransaction, so a thrown exception rolls the
 * change back; shared statements are released only after the transaction ends. Read methods take a
 * pooled RoomSQLiteQuery, bind its arguments, walk the cursor, and close the cursor and release
 * the query in finally. Whether Name is NULL splits rows into the named and unnamed sets that the
 * queries filter on and that clearNames resets.
 */
package app.history2;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import address.history.HistoryAddress;
import converter.DateConverter;

/**
 * All fields are final and set once in the constructor, so each method works only through the
 * database and these prepared statement holders.
 */
public final class HistoryAddressDaoImpl implements HistoryAddressDao {

    /**
     * The database every statement and query runs against; its transaction calls bracket each
     * write method below.
     */
    private final RoomDatabase database;
    /**
     * Used by both insertOrReplace methods; when a new row conflicts with an existing one, SQLite
     * deletes the old row and inserts the new one instead of failing.
     */
    private final EntityInsertionAdapter insertOrReplaceAdapter;
    /**
     * Used by insertOrAbort; a constraint conflict aborts the statement with an error instead of
     * replacing the existing row.
     */
    private final EntityInsertionAdapter insertOrAbortAdapter;
    /**
     * Matches rows by id only, so every other field of the entity passed in is ignored.
     */
    private final EntityDeletionOrUpdateAdapter deleteAdapter;
    /**
     * Holds the UPDATE that updateAddress fills with twelve arguments; every acquire is paired
     * with a release so the compiled statement can be reused.
     */
    private final SharedSQLiteStatement updateStatement;
    private final SharedSQLiteStatement clearNameStatement;
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Only builds the statement objects; no SQL runs until a method is called, and the same
     * roomDatabase backs every adapter and statement created here.
     */
    public HistoryAddressDaoImpl(final RoomDatabase roomDatabase) {
        database = roomDatabase;
        insertOrReplaceAdapter = new EntityInsertionAdapter<HistoryAddress>(roomDatabase) {
            @Override
            public String createQuery() {
                // The column order here fixes placeholder positions 1 to 12, which bind fills
                // below; adding or moving a column means shifting every index in bind to match.
                return "INSERT OR REPLACE INTO `HistoryAddresses`(`id`,`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`,`Name`,`IsPoi`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, HistoryAddress entity) {
                // Nullable fields are checked first because bindString rejects null; a missing
                // field becomes SQL NULL at its position instead.
                if (entity.getSourceId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getSourceId().intValue());
                }
                if (entity.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getTitle());
                }
                if (entity.getSubtitle() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getSubtitle());
                }
                if (entity.getEntrance() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getEntrance());
                }
                // Latitude and longitude are primitives, so they are always bound as values and
                // never as NULL.
                statement.bindDouble(5, entity.getLatitude());
                statement.bindDouble(6, entity.getLongitude());
                if (entity.getPlaceId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getPlaceId());
                }
                // Visits goes into the Count column; the int widens to long with no loss, so 7
                // binds as 7L.
                statement.bindLong(8, (long) entity.getVisits());
                // The Date is turned into a Long by DateConverter; when that gives null, position
                // 9 binds NULL.
                Long dateToTimestamp = DateConverter.toTimestamp(entity.getLastUsed());
                if (dateToTimestamp == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, dateToTimestamp.longValue());
                }
                if (entity.getHash() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getHash());
                }
                if (entity.getName() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getName());
                }
                // getKind is stored in the IsPoi column as an integer.
                statement.bindLong(12, (long) entity.getKind());
            }
        };
        // Binds the same fields to the same positions as the replace adapter; only the conflict
        // clause differs, so a change to one bind has to be made in the other as well.
        insertOrAbortAdapter = new EntityInsertionAdapter<HistoryAddress>(roomDatabase) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `HistoryAddresses`(`id`,`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`,`Name`,`IsPoi`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, HistoryAddress entity) {
                if (entity.getSourceId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getSourceId().intValue());
                }
                if (entity.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getTitle());
                }
                if (entity.getSubtitle() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getSubtitle());
                }
                if (entity.getEntrance() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getEntrance());
                }
                statement.bindDouble(5, entity.getLatitude());
                statement.bindDouble(6, entity.getLongitude());
                if (entity.getPlaceId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getPlaceId());
                }
                statement.bindLong(8, (long) entity.getVisits());
                Long dateToTimestamp = DateConverter.toTimestamp(entity.getLastUsed());
                if (dateToTimestamp == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, dateToTimestamp.longValue());
                }
                if (entity.getHash() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getHash());
                }
                if (entity.getName() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getName());
                }
                statement.bindLong(12, (long) entity.getKind());
            }
        };
        deleteAdapter = new EntityDeletionOrUpdateAdapter<HistoryAddress>(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM `HistoryAddresses` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, HistoryAddress entity) {
                // A null id binds NULL, and because id = NULL is never true in SQL, such an entity
                // deletes nothing.
                if (entity.getSourceId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getSourceId().intValue());
                }
            }
        };
        updateStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // The placeholders follow this SET order rather than the INSERT column list:
                // position 10 is isPoi, 11 is Name and 12 is the id in the WHERE clause.
                return "UPDATE HistoryAddresses SET Title = ?, Subtitle = ?, Entrance = ?, Lat = ?, Lon = ?, ObtainedFrom = ?, Count = ?, LastTripDate = ?, Hash = ?, isPoi = ?,Name = ? WHERE id = ?";
            }
        };
        clearNameStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row loses its Name; afterwards getNamedAddresses
                // returns an empty list and getUnnamedAddresses returns every row.
                return "UPDATE HistoryAddresses SET Name = NULL";
            }
        };
        deleteAllStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Removes every row but keeps the table itself.
                return "DELETE FROM HistoryAddresses";
            }
        };
    }

    @Override
    public List<HistoryAddress> getUnnamedAddresses() {
        // The argument count of 0 matches the placeholders in the SQL; release in finally hands
        // the query back to the pool.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM HistoryAddresses WHERE Name IS NULL", 0);
        // The cursor has to be closed, which the finally block does even when mapping a row
        // throws.
        Cursor query = this.database.query(acquire);
        try {
            // Columns are looked up by name rather than position, so SELECT * works in whatever
            // order the table holds its columns; a missing column makes getColumnIndexOrThrow
            // throw IllegalArgumentException before any row is read.
            int columnIndexOrThrow = query.getColumnIndexOrThrow("id");
            int columnIndexOrThrow2 = query.getColumnIndexOrThrow("Title");
            int columnIndexOrThrow3 = query.getColumnIndexOrThrow("Subtitle");
            int columnIndexOrThrow4 = query.getColumnIndexOrThrow("Entrance");
            int columnIndexOrThrow5 = query.getColumnIndexOrThrow("Lat");
            int columnIndexOrThrow6 = query.getColumnIndexOrThrow("Lon");
            int columnIndexOrThrow7 = query.getColumnIndexOrThrow("ObtainedFrom");
            int columnIndexOrThrow8 = query.getColumnIndexOrThrow("Count");
            int columnIndexOrThrow9 = query.getColumnIndexOrThrow("LastTripDate");
            int columnIndexOrThrow10 = query.getColumnIndexOrThrow("Hash");
            int columnIndexOrThrow11 = query.getColumnIndexOrThrow("Name");
            int columnIndexOrThrow12 = query.getColumnIndexOrThrow("IsPoi");
            // getCount presizes the list to the number of result rows so it does not grow while
            // being filled.
            List<HistoryAddress> arrayList = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                HistoryAddress historyAddress = new HistoryAddress();
                // isNull is checked first because getInt would read NULL as a plain int that
                // cannot be told apart from 0; this way a NULL id stays null.
                historyAddress.setSourceId(query.isNull(columnIndexOrThrow) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow)));
                historyAddress.setTitle(query.getString(columnIndexOrThrow2));
                historyAddress.setSubtitle(query.getString(columnIndexOrThrow3));
                historyAddress.setEntrance(query.getString(columnIndexOrThrow4));
                historyAddress.setLatitude(query.getDouble(columnIndexOrThrow5));
                historyAddress.setLongitude(query.getDouble(columnIndexOrThrow6));
                historyAddress.setPlaceId(query.getString(columnIndexOrThrow7));
                historyAddress.setVisits(query.getInt(columnIndexOrThrow8));
                // LastTripDate gets the same isNull check, so DateConverter.toDate receives either
                // null or the stored Long.
                historyAddress.setLastUsed(DateConverter.toDate(query.isNull(columnIndexOrThrow9) ? null : Long.valueOf(query.getLong(columnIndexOrThrow9))));
                historyAddress.setHash(query.getString(columnIndexOrThrow10));
                historyAddress.setName(query.getString(columnIndexOrThrow11));
                historyAddress.setKind(query.getInt(columnIndexOrThrow12));
                arrayList.add(historyAddress);
            }
            return arrayList;
        } finally {
            // The cursor is closed before the query is released; once released, the query must not
            // be touched because the pool may hand it out again.
            query.close();
            acquire.release();
        }
    }

    @Override
    public void insertOrAbort(HistoryAddress historyAddress) {
        this.database.beginTransaction();
        try {
            // If this throws, setTransactionSuccessful is skipped and endTransaction rolls the
            // insert back, so a conflicting row leaves the table unchanged and the exception
            // reaches the caller.
            this.insertOrAbortAdapter.insert(historyAddress);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insertOrReplaceList(List<HistoryAddress> list) {
        this.database.beginTransaction();
        try {
            // The whole list is inserted in one transaction, so either every entity is written or,
            // if any insert throws, none are; an empty list writes nothing.
            this.insertOrReplaceAdapter.insert(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insertOrReplaceAll(HistoryAddress... historyAddresses) {
        this.database.beginTransaction();
        try {
            // Works like insertOrReplaceList but takes varargs; a call with no arguments writes
            // nothing.
            this.insertOrReplaceAdapter.insert(historyAddresses);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void delete(HistoryAddress historyAddress) {
        this.database.beginTransaction();
        try {
            // handle runs the DELETE once for this entity; the number of rows removed is not
            // returned to the caller.
            this.deleteAdapter.handle(historyAddress);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Empties the table, recent addresses and favourites alike.
     */
    @Override
    public void deleteAll() {
        // The shared statement is acquired before the transaction starts and released in finally
        // after it ends, so it goes back for reuse even when the delete fails.
        SupportSQLiteStatement acquire = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            // executeUpdateDelete returns the number of affected rows, which is discarded here.
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(acquire);
        }
    }

    @Override
    public void clearNames() {
        SupportSQLiteStatement acquire = this.clearNameStatement.acquire();
        this.database.beginTransaction();
        try {
            // Rewrites all rows in one statement; afterwards getAllAddresses returns every row,
            // since no named row is left to put first.
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.clearNameStatement.release(acquire);
        }
    }

    /**
     * Arguments bind in the SET order of the UPDATE: str, str2, str3 to Title, Subtitle, Entrance;
     * d, d2 to Lat, Lon; str4 to ObtainedFrom; i to Count; date to LastTripDate; str5 to Hash; i2
     * to isPoi; str6 to Name; i3 to the row id. Every column is overwritten, so passing null for a
     * string sets that column to NULL rather than leaving it unchanged.
     */
    @Override
    public void updateAddress(String str, String str2, String str3, double d, double d2, String str4, int i, Date date, String str5, String str6, int i2, int i3) {
        SupportSQLiteStatement acquire = this.updateStatement.acquire();
        this.database.beginTransaction();
        try {
            if (str == null) {
                acquire.bindNull(1);
            } else {
                acquire.bindString(1, str);
            }
            if (str2 == null) {
                acquire.bindNull(2);
            } else {
                acquire.bindString(2, str2);
            }
            if (str3 == null) {
                acquire.bindNull(3);
            } else {
                acquire.bindString(3, str3);
            }
            acquire.bindDouble(4, d);
            acquire.bindDouble(5, d2);
            if (str4 == null) {
                acquire.bindNull(6);
            } else {
                acquire.bindString(6, str4);
            }
            acquire.bindLong(7, (long) i);
            // A date that DateConverter turns into null is stored as NULL in LastTripDate.
            Long dateToTimestamp = DateConverter.toTimestamp(date);
            if (dateToTimestamp == null) {
                acquire.bindNull(8);
            } else {
                acquire.bindLong(8, dateToTimestamp.longValue());
            }
            if (str5 == null) {
                acquire.bindNull(9);
            } else {
                acquire.bindString(9, str5);
            }
            // i2 is bound before str6 because isPoi comes before Name in the SET list, the reverse
            // of the order used by the insert adapters.
            acquire.bindLong(10, (long) i2);
            if (str6 == null) {
                acquire.bindNull(11);
            } else {
                acquire.bindString(11, str6);
            }
            // i3 selects the row to change; if no row has that id, nothing is updated and no error
            // is raised.
            acquire.bindLong(12, (long) i3);
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateStatement.release(acquire);
        }
    }

    @Override
    public HistoryAddress findByHash(String str) {
        // One argument matches the single placeholder, and LIMIT 1 stops at the first match, so if
        // several rows share a hash, which of them comes back is left to SQLite.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM HistoryAddresses where Hash = ? LIMIT 1", 1);
        // A null hash binds NULL, and Hash = NULL is never true, so null input returns null rather
        // than a row whose Hash is NULL.
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        Cursor query = this.database.query(acquire);
        try {
            int columnIndexOrThrow = query.getColumnIndexOrThrow("id");
            int columnIndexOrThrow2 = query.getColumnIndexOrThrow("Title");
            int columnIndexOrThrow3 = query.getColumnIndexOrThrow("Subtitle");
            int columnIndexOrThrow4 = query.getColumnIndexOrThrow("Entrance");
            int columnIndexOrThrow5 = query.getColumnIndexOrThrow("Lat");
            int columnIndexOrThrow6 = query.getColumnIndexOrThrow("Lon");
            int columnIndexOrThrow7 = query.getColumnIndexOrThrow("ObtainedFrom");
            int columnIndexOrThrow8 = query.getColumnIndexOrThrow("Count");
            int columnIndexOrThrow9 = query.getColumnIndexOrThrow("LastTripDate");
            int columnIndexOrThrow10 = query.getColumnIndexOrThrow("Hash");
            int columnIndexOrThrow11 = query.getColumnIndexOrThrow("Name");
            int columnIndexOrThrow12 = query.getColumnIndexOrThrow("IsPoi");
            HistoryAddress historyAddress = null;
            // moveToFirst is false on an empty result, so historyAddress stays null and the method
            // returns null.
            if (query.moveToFirst()) {
                HistoryAddress historyAddress2 = new HistoryAddress();
                historyAddress2.setSourceId(query.isNull(columnIndexOrThrow) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow)));
                historyAddress2.setTitle(query.getString(columnIndexOrThrow2));
                historyAddress2.setSubtitle(query.getString(columnIndexOrThrow3));
                historyAddress2.setEntrance(query.getString(columnIndexOrThrow4));
                historyAddress2.setLatitude(query.getDouble(columnIndexOrThrow5));
                historyAddress2.setLongitude(query.getDouble(columnIndexOrThrow6));
                historyAddress2.setPlaceId(query.getString(columnIndexOrThrow7));
                historyAddress2.setVisits(query.getInt(columnIndexOrThrow8));
                historyAddress2.setLastUsed(DateConverter.toDate(query.isNull(columnIndexOrThrow9) ? null : Long.valueOf(query.getLong(columnIndexOrThrow9))));
                historyAddress2.setHash(query.getString(columnIndexOrThrow10));
                historyAddress2.setName(query.getString(columnIndexOrThrow11));
                historyAddress2.setKind(query.getInt(columnIndexOrThrow12));
                historyAddress = historyAddress2;
            }
            return historyAddress;
        } finally {
            query.close();
            acquire.release();
        }
    }

    // At most one named address with the given subtitle, followed by all unnamed ones with it.
    @Override
    public List<HistoryAddress> findBySubtitle(String str) {
        // The named half is wrapped in a subquery because in SQLite a LIMIT on a compound SELECT
        // applies to the whole result; here it limits only the named rows. With three named rows
        // and two unnamed rows having subtitle S, the list has 1 + 2 = 3 entries. The halves split
        // on Name IS NULL, so UNION ALL never lists a row twice, and the lowercase table name
        // matches because SQLite table names ignore case.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM (SELECT * FROM historyaddresses WHERE Name IS NOT NULL AND Subtitle = ? LIMIT 1) UNION ALL SELECT * FROM historyaddresses WHERE Name IS NULL AND Subtitle = ?", 2);
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        // The same value is bound to both placeholders; a null subtitle matches nothing in either
        // half, so the result is an empty list.
        if (str == null) {
            acquire.bindNull(2);
        } else {
            acquire.bindString(2, str);
        }
        Cursor query = this.database.query(acquire);
        try {
            int columnIndexOrThrow = query.getColumnIndexOrThrow("id");
            int columnIndexOrThrow2 = query.getColumnIndexOrThrow("Title");
            int columnIndexOrThrow3 = query.getColumnIndexOrThrow("Subtitle");
            int columnIndexOrThrow4 = query.getColumnIndexOrThrow("Entrance");
            int columnIndexOrThrow5 = query.getColumnIndexOrThrow("Lat");
            int columnIndexOrThrow6 = query.getColumnIndexOrThrow("Lon");
            int columnIndexOrThrow7 = query.getColumnIndexOrThrow("ObtainedFrom");
            int columnIndexOrThrow8 = query.getColumnIndexOrThrow("Count");
            int columnIndexOrThrow9 = query.getColumnIndexOrThrow("LastTripDate");
            int columnIndexOrThrow10 = query.getColumnIndexOrThrow("Hash");
            int columnIndexOrThrow11 = query.getColumnIndexOrThrow("Name");
            int columnIndexOrThrow12 = query.getColumnIndexOrThrow("IsPoi");
            // The rows are mapped exactly as in getUnnamedAddresses, named row first if there is
            // one.
            List<HistoryAddress> arrayList = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                HistoryAddress historyAddress = new HistoryAddress();
                historyAddress.setSourceId(query.isNull(columnIndexOrThrow) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow)));
                historyAddress.setTitle(query.getString(columnIndexOrThrow2));
                historyAddress.setSubtitle(query.getString(columnIndexOrThrow3));
                historyAddress.setEntrance(query.getString(columnIndexOrThrow4));
                historyAddress.setLatitude(query.getDouble(columnIndexOrThrow5));
                historyAddress.setLongitude(query.getDouble(columnIndexOrThrow6));
                historyAddress.setPlaceId(query.getString(columnIndexOrThrow7));
                historyAddress.setVisits(query.getInt(columnIndexOrThrow8));
                historyAddress.setLastUsed(DateConverter.toDate(query.isNull(columnIndexOrThrow9) ? null : Long.valueOf(query.getLong(columnIndexOrThrow9))));
                historyAddress.setHash(query.getString(columnIndexOrThrow10));
                historyAddress.setName(query.getString(columnIndexOrThrow11));
                historyAddress.setKind(query.getInt(columnIndexOrThrow12));
                arrayList.add(historyAddress);
            }
            return arrayList;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public HistoryAddress findById(long j) {
        // The long id is bound directly as the only argument; when no row has that id the method
        // returns null.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM HistoryAddresses WHERE id = ?", 1);
        acquire.bindLong(1, j);
        Cursor query = this.database.query(acquire);
        try {
            int columnIndexOrThrow = query.getColumnIndexOrThrow("id");
            int columnIndexOrThrow2 = query.getColumnIndexOrThrow("Title");
            int columnIndexOrThrow3 = query.getColumnIndexOrThrow("Subtitle");
            int columnIndexOrThrow4 = query.getColumnIndexOrThrow("Entrance");
            int columnIndexOrThrow5 = query.getColumnIndexOrThrow("Lat");
            int columnIndexOrThrow6 = query.getColumnIndexOrThrow("Lon");
            int columnIndexOrThrow7 = query.getColumnIndexOrThrow("ObtainedFrom");
            int columnIndexOrThrow8 = query.getColumnIndexOrThrow("Count");
            int columnIndexOrThrow9 = query.getColumnIndexOrThrow("LastTripDate");
            int columnIndexOrThrow10 = query.getColumnIndexOrThrow("Hash");
            int columnIndexOrThrow11 = query.getColumnIndexOrThrow("Name");
            int columnIndexOrThrow12 = query.getColumnIndexOrThrow("IsPoi");
            HistoryAddress historyAddress = null;
            // Only the first row is mapped; any further rows with the same id are ignored.
            if (query.moveToFirst()) {
                HistoryAddress historyAddress2 = new HistoryAddress();
                historyAddress2.setSourceId(query.isNull(columnIndexOrThrow) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow)));
                historyAddress2.setTitle(query.getString(columnIndexOrThrow2));
                historyAddress2.setSubtitle(query.getString(columnIndexOrThrow3));
                historyAddress2.setEntrance(query.getString(columnIndexOrThrow4));
                historyAddress2.setLatitude(query.getDouble(columnIndexOrThrow5));
                historyAddress2.setLongitude(query.getDouble(columnIndexOrThrow6));
                historyAddress2.setPlaceId(query.getString(columnIndexOrThrow7));
                historyAddress2.setVisits(query.getInt(columnIndexOrThrow8));
                historyAddress2.setLastUsed(DateConverter.toDate(query.isNull(columnIndexOrThrow9) ? null : Long.valueOf(query.getLong(columnIndexOrThrow9))));
                historyAddress2.setHash(query.getString(columnIndexOrThrow10));
                historyAddress2.setName(query.getString(columnIndexOrThrow11));
                historyAddress2.setKind(query.getInt(columnIndexOrThrow12));
                historyAddress = historyAddress2;
            }
            return historyAddress;
        } finally {
            query.close();
            acquire.release();
        }
    }

    // At most one named address, followed by all unnamed ones.
    @Override
    public List<HistoryAddress> getAllAddresses() {
        // Has the same shape as findBySubtitle without the subtitle filter; with no named rows the
        // first half is empty and the list holds only the unnamed rows. Neither half has an ORDER
        // BY, so which named row is chosen is left to SQLite.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM (SELECT * FROM historyaddresses WHERE Name IS NOT NULL LIMIT 1) UNION ALL SELECT * FROM historyaddresses WHERE Name IS NULL", 0);
        Cursor query = this.database.query(acquire);
        try {
            int columnIndexOrThrow = query.getColumnIndexOrThrow("id");
            int columnIndexOrThrow2 = query.getColumnIndexOrThrow("Title");
            int columnIndexOrThrow3 = query.getColumnIndexOrThrow("Subtitle");
            int columnIndexOrThrow4 = query.getColumnIndexOrThrow("Entrance");
            int columnIndexOrThrow5 = query.getColumnIndexOrThrow("Lat");
            int columnIndexOrThrow6 = query.getColumnIndexOrThrow("Lon");
            int columnIndexOrThrow7 = query.getColumnIndexOrThrow("ObtainedFrom");
            int columnIndexOrThrow8 = query.getColumnIndexOrThrow("Count");
            int columnIndexOrThrow9 = query.getColumnIndexOrThrow("LastTripDate");
            int columnIndexOrThrow10 = query.getColumnIndexOrThrow("Hash");
            int columnIndexOrThrow11 = query.getColumnIndexOrThrow("Name");
            int columnIndexOrThrow12 = query.getColumnIndexOrThrow("IsPoi");
            List<HistoryAddress> arrayList = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                HistoryAddress historyAddress = new HistoryAddress();
                historyAddress.setSourceId(query.isNull(columnIndexOrThrow) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow)));
                historyAddress.setTitle(query.getString(columnIndexOrThrow2));
                historyAddress.setSubtitle(query.getString(columnIndexOrThrow3));
                historyAddress.setEntrance(query.getString(columnIndexOrThrow4));
                historyAddress.setLatitude(query.getDouble(columnIndexOrThrow5));
                historyAddress.setLongitude(query.getDouble(columnIndexOrThrow6));
                historyAddress.setPlaceId(query.getString(columnIndexOrThrow7));
                historyAddress.setVisits(query.getInt(columnIndexOrThrow8));
                historyAddress.setLastUsed(DateConverter.toDate(query.isNull(columnIndexOrThrow9) ? null : Long.valueOf(query.getLong(columnIndexOrThrow9))));
                historyAddress.setHash(query.getString(columnIndexOrThrow10));
                historyAddress.setName(query.getString(columnIndexOrThrow11));
                historyAddress.setKind(query.getInt(columnIndexOrThrow12));
                arrayList.add(historyAddress);
            }
            return arrayList;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public List<HistoryAddress> getNamedAddresses() {
        // Returns every row that has a Name, with no limit, unlike the single named row that
        // getAllAddresses includes; after clearNames or on an empty table the list is empty.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM HistoryAddresses WHERE Name IS NOT NULL", 0);
        Cursor query = this.database.query(acquire);
        try {
            int columnIndexOrThrow = query.getColumnIndexOrThrow("id");
            int columnIndexOrThrow2 = query.getColumnIndexOrThrow("Title");
            int columnIndexOrThrow3 = query.getColumnIndexOrThrow("Subtitle");
            int columnIndexOrThrow4 = query.getColumnIndexOrThrow("Entrance");
            int columnIndexOrThrow5 = query.getColumnIndexOrThrow("Lat");
            int columnIndexOrThrow6 = query.getColumnIndexOrThrow("Lon");
            int columnIndexOrThrow7 = query.getColumnIndexOrThrow("ObtainedFrom");
            int columnIndexOrThrow8 = query.getColumnIndexOrThrow("Count");
            int columnIndexOrThrow9 = query.getColumnIndexOrThrow("LastTripDate");
            int columnIndexOrThrow10 = query.getColumnIndexOrThrow("Hash");
            int columnIndexOrThrow11 = query.getColumnIndexOrThrow("Name");
            int columnIndexOrThrow12 = query.getColumnIndexOrThrow("IsPoi");
            List<HistoryAddress> arrayList = new ArrayList<>(query.getCount());
            // This row mapping is repeated in all six read methods, so a change to a column or
            // setter has to be made in each of them.
            while (query.moveToNext()) {
                HistoryAddress historyAddress = new HistoryAddress();
                historyAddress.setSourceId(query.isNull(columnIndexOrThrow) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow)));
                historyAddress.setTitle(query.getString(columnIndexOrThrow2));
                historyAddress.setSubtitle(query.getString(columnIndexOrThrow3));
                historyAddress.setEntrance(query.getString(columnIndexOrThrow4));
                historyAddress.setLatitude(query.getDouble(columnIndexOrThrow5));
                historyAddress.setLongitude(query.getDouble(columnIndexOrThrow6));
                historyAddress.setPlaceId(query.getString(columnIndexOrThrow7));
                historyAddress.setVisits(query.getInt(columnIndexOrThrow8));
                historyAddress.setLastUsed(DateConverter.toDate(query.isNull(columnIndexOrThrow9) ? null : Long.valueOf(query.getLong(columnIndexOrThrow9))));
                historyAddress.setHash(query.getString(columnIndexOrThrow10));
                historyAddress.setName(query.getString(columnIndexOrThrow11));
                historyAddress.setKind(query.getInt(columnIndexOrThrow12));
                arrayList.add(historyAddress);
            }
            return arrayList;
        } finally {
            query.close();
            acquire.release();
        }
    }
}
