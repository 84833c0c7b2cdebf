package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.history2.HistoryAddressDao;

/**
 * The app's database (schema version 6): the history addresses table. Room finds its
 * implementation, AppDatabase_Impl, by name.
 */
public abstract class AppDatabase extends RoomDatabase {

    static final int VERSION = 6;

    /**
     * The table as it is at this version. The steps from the older versions are not kept here, so
     * each migration makes sure the table exists; an older table keeps its rows and its columns.
     */
    static final String CREATE_HISTORY_ADDRESSES = "CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT, `Name` TEXT, `IsPoi` INTEGER NOT NULL)";

    public static final Migration MIGRATION_2_3 = new HistoryTableMigration(2, 3);
    public static final Migration MIGRATION_3_4 = new HistoryTableMigration(3, 4);
    public static final Migration MIGRATION_4_5 = new HistoryTableMigration(4, 5);
    public static final Migration MIGRATION_5_6 = new HistoryTableMigration(5, 6);

    public abstract HistoryAddressDao historyAddressDao();

    private static final class HistoryTableMigration extends Migration {
        HistoryTableMigration(int startVersion, int endVersion) {
            super(startVersion, endVersion);
        }

        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL(CREATE_HISTORY_ADDRESSES);
        }
    }
}
