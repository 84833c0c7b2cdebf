package app.addresses;

import static org.junit.Assert.assertEquals;

import address.AddressManager;
import address.history.HistoryAddress;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class SavedAddressesImporterTest {

    @Test
    public void bothImportedAddressesComeBackFromTheHistory() throws Exception {
        SavedAddressesImporter.importFromJson("["
                + "{\"title\":\"Import Pokrovka 3\",\"subtitle\":\"Moscow\",\"lat\":55.758,\"lon\":37.645,\"count\":4},"
                + "{\"title\":\"Import Sretenka 9\",\"subtitle\":\"Moscow\",\"lat\":55.768,\"lon\":37.632,\"count\":1}"
                + "]");

        // Each address is saved on its own thread: wait until both rows are there.
        Sessions.until(() -> importedTitles().size() >= 2);
        List<String> titles = importedTitles();

        assertEquals(2, titles.size());
        assertEquals(true, titles.contains("Import Pokrovka 3"));
        assertEquals(true, titles.contains("Import Sretenka 9"));
    }

    private static List<String> importedTitles() {
        // Room reads off the main thread only.
        List<HistoryAddress> recent = Single.fromCallable(AddressManager::getRecentAddresses)
                .subscribeOn(Schedulers.newThread()).blockingGet();
        List<String> titles = new ArrayList<>();
        for (HistoryAddress address : recent) {
            if (address.getTitle() != null && address.getTitle().startsWith("Import ")) {
                titles.add(address.getTitle());
            }
        }
        return titles;
    }
}
