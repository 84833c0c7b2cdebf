package application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.zones.VtmInfo;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationProviderTest {

    @Test
    public void readyOnceACompanyIsCurrentAndAgainAfterAReset() {
        ApplicationProvider provider = ApplicationProvider.getInstance();
        provider.reset();
        List<Boolean> seen = new ArrayList<>();
        provider.observeReady().subscribe(seen::add);
        assertTrue(seen.isEmpty());

        provider.setCurrentVtm(new Gson().fromJson("{\"tm_key\":\"k1\"}", VtmInfo.class));
        // Ready comes once the user's orders are loaded, off the main thread.
        assertTrue(provider.observeReady().timeout(5, TimeUnit.SECONDS).blockingFirst());
        assertEquals(1, seen.size());

        provider.reset();
        List<Boolean> afterReset = new ArrayList<>();
        provider.observeReady().subscribe(afterReset::add);
        assertTrue(afterReset.isEmpty());
    }
}
