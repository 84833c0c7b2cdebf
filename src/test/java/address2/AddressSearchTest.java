/*
 * Checks address lookups against a local test server that is started before each test and stopped
 * after it. The tests cover a search around a coordinate, a text search by street and city, and
 * parsing of a JSON reply built in the test. The first two go through the server. The third needs
 * no network, since the reply is handed straight to the parser.
 */
package address2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import address.OrderQuery;
import search.AddressSource;
import server.Server;
import yf.SavedAddress;

@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {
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
    public void addressesAroundAPointComeNearestFirst() {
        // The point lies just north of the expected nearest house at 55.7579, and the test checks
        // the order of the list. The 800 must be wide enough for both Tverskaya houses to come
        // back.
        ArrayList<SavedAddress> found = AddressSearch.searchAddresses(new OrderQuery(55.7580, 37.6129), 800, true, true, false);

        assertEquals(2, found.size());
        SavedAddress nearest = found.get(0);
        assertEquals("Tverskaya, 7", nearest.getTitle());
        assertEquals("Moscow", nearest.getSubtitle());
        assertEquals(SavedAddress.AddressKind.HOUSE, nearest.getKind());
        assertEquals(AddressSource.ProviderType.TAXI_MASTER, nearest.getProviderType());
        // Latitude is compared within 1e-6, so small rounding still passes but a neighbouring
        // house's value would not.
        assertEquals(55.7579, nearest.getLatitude(), 1e-6);
        assertEquals("Tverskaya, 13", found.get(1).getTitle());
    }

    @Test
    public void textSearchFindsHousesAndNamedPointsOfAStreet() {
        ArrayList<SavedAddress> found = LegacyAddressSearch.searchLegacyAddresses("Tverskaya", "", "Moscow", "", true, false, true, false);

        // Three results come back for the street, and the station is expected third, so this
        // depends on the order of the server's reply.
        assertEquals(3, found.size());
        SavedAddress station = found.get(2);
        assertEquals("Belorussky station", station.getTitle());
        assertEquals("Tverskaya Zastava, 7, Moscow", station.getSubtitle());
        assertEquals(SavedAddress.AddressKind.POINT, station.getKind());
        assertTrue(station.hasCoordinates());
    }

    @Test
    public void entryWithBadCoordinatesIsKeptWithoutThem() {
        // The first entry's lat is the text x and it has no lon. The second is a street with an
        // empty house and numeric coordinates.
        JsonObject reply = JsonParser.parseString("{\"data\":{\"addresses\":["
                + "{\"kind\":\"house\",\"city\":\"Moscow\",\"street\":\"Arbat\",\"house\":\"10\",\"lat\":\"x\"},"
                + "{\"kind\":\"street\",\"city\":\"Moscow\",\"street\":\"Arbat\",\"house\":\"\",\"lat\":55.75,\"lon\":37.59}]}}")
                .getAsJsonObject();

        ArrayList<SavedAddress> parsed = LegacyAddressSearch.parseLegacyAddresses(reply);

        assertEquals(2, parsed.size());
        assertEquals("Arbat, 10", parsed.get(0).getTitle());
        // The unreadable latitude drops only the coordinates; the entry is still listed with its
        // title.
        assertFalse(parsed.get(0).hasCoordinates());
        assertTrue(parsed.get(1).isStreet());
        assertTrue(parsed.get(1).hasCoordinates());
    }
}
