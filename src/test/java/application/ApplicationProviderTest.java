package application;

import static org.junit.Assert.assertTrue;

import app.zones.VtmInfo;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationProviderTest {

    @Test
    public void readyOnceACompanyIsCurrentAndAgainAfterAReset() {
        ApplicationProvider provider = ApplicationProvider.getInstance();
        provider.reset();
        TestObserver<Boolean> seen = provider.observeReady().test();
        seen.assertEmpty();

        provider.setCurrentVtm(new Gson().fromJson("{\"tm_key\":\"k1\"}", VtmInfo.class));
        // Ready comes once the user's orders are loaded, off the main thread (a later subscriber
        // may be handed it before this one is).
        seen.awaitCount(1).assertValue(true);

        provider.reset();
        List<Boolean> afterReset = new ArrayList<>();
        provider.observeReady().subscribe(afterReset::add);
        assertTrue(afterReset.isEmpty());
    }
}
