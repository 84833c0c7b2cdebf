/*
 * Checks that a signed-in client's order history lists one cancelled and one finished order under
 * the right tabs, and that loading the finished order's state fills in its car and its feedback.
 * start starts a local Server, signs in and clears the session cache. pastOrders then creates both
 * orders through the API, cancels the first, advances the server and rates the second, and reloads
 * the history. stop undoes the Rx setup and stops the server.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import api.ApiClient;

import ek.HistorySorter;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import server.Server;

import session.AppSession;

import settings.AppSettings;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class PastOrdersTest {
    /**
     * The server's order step, 60,000 ms. pastOrders advances the server by ten of these steps
     * (600,000 ms) before it rates the second order.
     */
    private static final long STEP = 60_000L;
    private static final String PHONE = "+79007778899";

    private Server server;
    /**
     * The session is a singleton shared by every test in the run, so start clears its cache.
     */
    private final AppSession session = AppSession.getInstance();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.orders.setStep(STEP);
        // Set before signing in so the sign-in and the later blockingGet calls run under the setup
        // that stop undoes with rxReset.
        Sessions.rxInCallingThread();
        Sessions.signIn(server, PHONE);
        // Without this, orders cached by an earlier test could be listed too, and the two-order
        // count would fail.
        session.clearCache();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    /** Puts an Economy order with a child seat from Tverskaya to Arbat on the server for the client (Sessions.runningOrder); its id. */
    public static long order(Server server, String phone) {
        return Sessions.runningOrder(server, phone, "crew_group", 1, "attribute_values", List.of(Map.of("id", 1, "bool_value", true)));
    }

    /**
     * The shared base for the cancel, feedback and photo bodies, each of which adds its own
     * fields.
     */
    private static JsonObject body(long orderId) {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        return body;
    }

    /** One order cancelled for "The car is late", one finished and rated with a photo. */
    private List<OrdersHistoryItem> pastOrders() throws Exception {
        // The token every request below carries; it is read only after start has signed in.
        String token = AppSettings.getInstance().getToken();
        long cancelled = order(server, PHONE);
        JsonObject reason = body(cancelled);
        // The first test expects reason id 2 to come back as the cancel reason text.
        reason.addProperty("order_cancel_reason_id", 2);
        ApiClient.dataOf(ApiClient.getInstance().cancelOrderRequest(token, reason));
        long finished = order(server, PHONE);
        // The server is moved on only after the cancellation, so only the second order is
        // advanced.
        server.advance(10 * STEP);
        JsonObject feedback = body(finished);
        feedback.addProperty("grade", 5);
        feedback.addProperty("text", "Thanks");
        // The grade of 5 sent here is what the second test reads back as the feedback rating.
        ApiClient.dataOf(ApiClient.getApi().postFeedback(token, feedback));
        JsonObject photo = body(finished);
        photo.addProperty("number", 1);
        photo.addProperty("photo", "AAAA");
        // Photo number 1 becomes the first entry of the feedback's photo list, which the second
        // test checks as available.
        ApiClient.dataOf(ApiClient.getApi().postPhoto(token, photo));

        // The last item is cleared just before the history is reloaded, and the reload must return
        // both orders made above.
        session.setLastItem(null);
        return session.loadOrders().blockingGet();
    }

    @Test
    public void pastOrdersAreListedByTab() throws Exception {
        List<OrdersHistoryItem> orders = pastOrders();
        assertEquals(2, orders.size());
        HistorySorter sorter = new HistorySorter();
        // Tab 0 with true keeps finished orders and with false keeps cancelled ones, and the test
        // expects one order in each.
        List<OrdersHistoryItem> finished = sorter.filter(0, true, orders);
        List<OrdersHistoryItem> cancelled = sorter.filter(0, false, orders);
        assertEquals(1, finished.size());
        assertEquals("The car is late", cancelled.get(0).getHistoryItemDetails().getCancelReason());
        // Only the family members' orders: the client's own are not among them.
        assertTrue(sorter.filter(2, true, orders).isEmpty());
    }

    @Test
    public void aPastOrdersStateGivesItsCarAndFeedback() throws Exception {
        OrdersHistoryItem finished = new HistorySorter().filter(0, true, pastOrders()).get(0);
        // The loaded state is written into the same item object, and blockingGet waits for it, so
        // the assertions below read that item.
        session.loadOrderState(finished).l(state -> session.applyOrderState(state, finished)).blockingGet();

        assertTrue(finished.isDetailsLoaded());
        assertNotNull(finished.getAssignedCrew());
        assertEquals(5, finished.getFeedback().getRating());
        assertTrue(finished.getFeedback().getPhotos().get(0).isAvailable());
    }
}
