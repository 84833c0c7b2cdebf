package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import api.ApiClient;

import ek.HistorySorter;

import java.util.List;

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
    private static final long STEP = 60_000L;

    private Server server;
    private final AppSession session = AppSession.getInstance();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.orders.setStep(STEP);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+79007778899");
        session.clearCache();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    private static JsonObject point(String title, double lat, double lon) {
        JsonObject point = new JsonObject();
        point.addProperty("address", title);
        point.addProperty("lat", lat);
        point.addProperty("lon", lon);
        return point;
    }

    /** Orders an Economy car with a child seat from Tverskaya to Arbat; its id. */
    public static long order(String guid) throws Exception {
        JsonObject order = new JsonObject();
        JsonArray addresses = new JsonArray();
        addresses.add(point("Tverskaya 1", 55.757, 37.613));
        addresses.add(point("Arbat 10", 55.751, 37.596));
        order.add("addresses", addresses);
        order.addProperty("crew_group", 1);
        JsonObject seat = new JsonObject();
        seat.addProperty("id", 1);
        seat.addProperty("bool_value", true);
        JsonArray attributes = new JsonArray();
        attributes.add(seat);
        order.add("attribute_values", attributes);
        return ApiClient.dataOf(ApiClient.getInstance().createOrderRequest(AppSettings.getInstance().getToken(), guid, order))
                .get("order_id").getAsLong();
    }

    private static JsonObject body(long orderId) {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        return body;
    }

    /** One order cancelled for "The car is late", one finished and rated with a photo. */
    private List<OrdersHistoryItem> pastOrders() throws Exception {
        String token = AppSettings.getInstance().getToken();
        long cancelled = order("a");
        JsonObject reason = body(cancelled);
        reason.addProperty("order_cancel_reason_id", 2);
        ApiClient.dataOf(ApiClient.getInstance().cancelOrderRequest(token, reason));
        long finished = order("b");
        server.advance(10 * STEP);
        JsonObject feedback = body(finished);
        feedback.addProperty("grade", 5);
        feedback.addProperty("text", "Thanks");
        ApiClient.dataOf(ApiClient.getApi().postFeedback(token, feedback));
        JsonObject photo = body(finished);
        photo.addProperty("number", 1);
        photo.addProperty("photo", "AAAA");
        ApiClient.dataOf(ApiClient.getApi().postPhoto(token, photo));

        session.setLastItem(null);
        return session.loadOrders().blockingGet();
    }

    @Test
    public void pastOrdersAreListedByTab() throws Exception {
        List<OrdersHistoryItem> orders = pastOrders();
        assertEquals(2, orders.size());
        HistorySorter sorter = new HistorySorter();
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
        session.loadOrderState(finished).l(state -> session.applyOrderState(state, finished)).blockingGet();

        assertTrue(finished.isDetailsLoaded());
        assertNotNull(finished.getAssignedCrew());
        assertEquals(5, finished.getFeedback().getRating());
        assertTrue(finished.getFeedback().getPhotos().get(0).isAvailable());
    }
}
