/*
 * Checks that after TimeProvider syncs with a test Server advanced one hour, it reports that
 * offset and converts local times to server time and back.
 */
package time;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class TimeProviderTest {
    private Server server;
    /**
     * Restored in stop, so the UTC default set for this test does not leak into later ones.
     */
    private TimeZone zone;

    @Before
    public void start() throws IOException {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = Server.start(0);
    }

    @After
    public void stop() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void serverTimeFollowsTheServerClockAfterSync() {
        server.advance(3_600_000L);

        long offset = TimeProvider.getInstance().syncTime().blockingGet();

        // The offset is in seconds: 3_600_000 ms advanced gives 3600, with 2 s of slack.
        assertEquals(3600, offset, 2);
        Date now = new Date();
        // In doubles: as floats, times this large round to about two minutes
        assertEquals(now.getTime() + 3_600_000.0, TimeProvider.getInstance().toServerTime(now).getTime(), 2000.0);
        // The round trip must give back the exact millisecond, with no slack.
        assertEquals(now.getTime(), TimeProvider.getInstance().toLocalTime(TimeProvider.getInstance().toServerTime(now)).getTime());
    }
}
