/*
 * Looks up addresses for a map pin through the service state singleton on a local test server,
 * started and stopped around each test. It checks that the nearest house comes first and that the
 * query keeps the pin's timestamp as its request time.
 */
package app.service;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import address.OrderQuery;
import mapmodel.GeoPoint2;
import server.Server;
import yf.SavedAddress;

/** The address under the map's pin is looked up on the server, nearest first. */
@RunWith(RobolectricTestRunner.class)
public class MapPointAddressTest {
    private Server server;

    @Before
    public void start() throws IOException {
        server = Server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pinPointGivesTheNearestHouse() {
        GeoPoint2 pin = new GeoPoint2(55.7580, 37.6129);
        // A fixed timestamp, so the last assertion can show that the query took it as its request
        // time.
        pin.setTimestamp(1234L);
        OrderQuery query = new OrderQuery(pin);

        // blockingGet waits for the reply, so the assertions run on the parsed list.
        ArrayList<SavedAddress> found = ServiceState.getInstance().loadOrdersAsync(query).blockingGet();

        assertEquals("Tverskaya, 7", found.get(0).getTitle());
        assertEquals(SavedAddress.AddressKind.HOUSE, found.get(0).getKind());
        assertEquals(1234L, query.getRequestTime());
    }
}
