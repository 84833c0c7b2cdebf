/*
 * Checks that AddressManager saves a named favourite, refuses one whose name differs only in
 * letter case or that has no name, and that an edit renames the stored favourite while keeping its
 * title and taking the new entrance. Each save runs through run(), which turns success into null
 * and failure into its message; favourite() reads the store off the main thread.
 */
package address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import address.history.HistoryAddress;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Sessions;

/** The favourites store the favourite-address screen saves into. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressesTest {

    @Test
    public void aFavouriteIsAddedEditedAndRefusedWithoutANameOrUnderATakenOne() throws Exception {
        HistoryAddress home = Sessions.address("Fav Pokrovka 3", 55.758, 37.645);
        home.setName("Fav home");
        assertNull(run(AddressManager.addFavorite(home)));

        HistoryAddress same = Sessions.address("Fav Sretenka 9", 55.768, 37.632);
        same.setName("FAV HOME");
        assertEquals("Item with the same name exists", run(AddressManager.addFavorite(same)));
        same.setName(null);
        assertEquals("Address name can't be empty", run(AddressManager.addFavorite(same)));

        HistoryAddress saved = favourite("Fav home");
        saved.setName("Fav work");
        saved.setEntrance("entrance 2, flat 14");
        // The stored record's source id is passed, so the rename must replace "Fav home", as the
        // next line checks.
        assertNull(run(AddressManager.editFavorite(saved, saved.getSourceId())));

        assertNull(favourite("Fav home"));
        assertEquals("entrance 2, flat 14", favourite("Fav work").getEntrance());
        assertEquals("Fav Pokrovka 3", favourite("Fav work").getTitle());
    }

    /** Runs the save until it ends on the main thread; its error message, or null. */
    private static String run(Completable save) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        // Success stores "" rather than null, so a non-null value marks that either callback has
        // run.
        save.subscribe(() -> result.set(""), e -> result.set(e.getMessage()));
        Sessions.until(() -> result.get() != null);
        // The "" from success maps back to null, the test's sign of no error.
        return result.get().isEmpty() ? null : result.get();
    }

    private static HistoryAddress favourite(String name) {
        // Room reads off the main thread only.
        for (HistoryAddress address : Single.fromCallable(AddressManager::getFavoriteAddresses)
                .subscribeOn(Schedulers.newThread()).blockingGet()) {
            // Exact, case-sensitive match, so "Fav home" never finds a "FAV HOME" entry.
            if (name.equals(address.getName())) return address;
        }
        return null;
    }
}
