/*
 * Builds the app's Room database named Taxophone2 once per process and hands out that same
 * AppDatabase to every caller.
 */
package app.database;

import androidx.room.Room;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.database_provider.models.AppDatabase;

public class DatabaseHolder
{
    private static DatabaseHolder instance;

    private final AppDatabase database;

    private DatabaseHolder() {
        // The registered migrations form a chain from version 2 through 6, letting Room step an
        // existing store up one version at a time.
        database = Room.databaseBuilder(TaxophoneApplication.instance(), AppDatabase.class, "Taxophone2")
                .addMigrations(AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4,
                        AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6)
                .build();
    }

    public static DatabaseHolder getInstance() {
        if (instance == null) {
            synchronized (DatabaseHolder.class) {
                if (instance == null) {
                    instance = new DatabaseHolder();
                }
            }
        }

        return instance;
    }

    public AppDatabase getDatabase() {
        return database;
    }
}
