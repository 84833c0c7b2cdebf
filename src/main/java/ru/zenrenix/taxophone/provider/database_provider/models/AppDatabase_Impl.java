/*
 * Room opens the file through the helper built in createOpenHelper: on a new file the delegate
 * creates the table, and on each open it records the database, starts invalidation tracking and
 * then forwards the event to any registered callbacks. The DAO is created lazily and shared, and
 * clearAllTables empties the one table inside a transaction.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

import app.history2.HistoryAddressDao;
import app.history2.HistoryAddressDaoImpl;

/**
 * The AppDatabase Room builds: opens the file at VERSION, creates the history table on first open,
 * and gives out the one HistoryAddressDao.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * volatile so the unlocked read in historyAddressDao sees a fully built DAO that another
     * thread published.
     */
    private volatile HistoryAddressDao _historyAddressDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(VERSION) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Uses the same statement as the migrations, so a fresh install and an upgraded
                // file end with the same table definition.
                _db.execSQL(CREATE_HISTORY_ADDRESSES);
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `HistoryAddresses`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onOpen(_db);
                    }
                }
            }
        }, "");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty, with no shadow tables or views: only HistoryAddresses is watched
        // for changes.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "HistoryAddresses");
    }

    @Override
    public void clearAllTables() {
        // Room throws here on the main thread unless main-thread queries were allowed when the
        // database was built.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `HistoryAddresses`");
            super.setTransactionSuccessful();
        } finally {
            // In finally, so if the delete throws, the transaction is rolled back, because
            // setTransactionSuccessful was never reached.
            super.endTransaction();
        }
    }

    @Override
    public HistoryAddressDao historyAddressDao() {
        if (_historyAddressDao != null) {
            return _historyAddressDao;
        }
        // Double-checked locking: the second null test under the lock keeps two threads from each
        // creating a DAO.
        synchronized (this) {
            if (_historyAddressDao == null) {
                _historyAddressDao = new HistoryAddressDaoImpl(this);
            }
            return _historyAddressDao;
        }
    }
}
