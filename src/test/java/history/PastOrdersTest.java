package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import api.ApiClient;

import app.crew.CrewTypeManager;
import app.order.OrderManager;


import ek.HistorySorter;
import ek.OrderHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryListView;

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
        // A return trip fills the app's one order draft and picks its tariff, as leaving the
        // history screen would undo.
        OrderManager.getInstance().resetDraft();
        CrewTypeManager.getInstance().resetSelectedCrewType();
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

    /** Orders a car from Tverskaya to Arbat; its id. */
    private static long order(String guid) throws Exception {
        JsonObject order = new JsonObject();
        JsonArray addresses = new JsonArray();
        addresses.add(point("Tverskaya 1", 55.757, 37.613));
        addresses.add(point("Arbat 10", 55.751, 37.596));
        order.add("addresses", addresses);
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

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OrdersHistoryListView list = new OrdersHistoryListView(activity);
        activity.setContentView(list);
        List<Integer> tapped = new ArrayList<>();
        list.setupOrdersAdapter(position -> {
            tapped.add(position);
            return kotlin.Unit.INSTANCE;
        });
        List<Integer> tabs = new ArrayList<>();
        list.setupStateFilterTabs(tab -> {
            tabs.add(tab);
            return kotlin.Unit.INSTANCE;
        });
        list.setOrdersListContent(finished);
        list.ordersRecyclerView.measure(0, 0);
        list.ordersRecyclerView.layout(0, 0, 1000, 2000);

        TextView departure = list.ordersRecyclerView.getChildAt(0).findViewById(R.id.history_item_departure);
        assertEquals("Tverskaya 1", departure.getText().toString());
        list.ordersRecyclerView.getChildAt(0).performClick();
        assertEquals(List.of(0), tapped);
        list.filterTabs.getChildAt(1).performClick();
        assertEquals(List.of(1), tabs);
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

    @Test
    public void aDeletedOrderLeavesTheHistory() throws Exception {
        OrdersHistoryItem finished = new HistorySorter().filter(0, true, pastOrders()).get(0);
        session.removeOrder(finished).blockingAwait();

        session.setLastItem(null);
        List<OrdersHistoryItem> left = session.loadOrders().blockingGet();
        assertEquals(1, left.size());
        assertFalse(left.get(0).getOrderId() == finished.getOrderId());
    }

    @Test
    public void aReturnTripStartsWhereThePastOrderEnded() throws Exception {
        OrdersHistoryItem finished = new HistorySorter().filter(0, true, pastOrders()).get(0);
        new OrderHelper().fillOrder(finished, false, session, AppPreferences.getInstance());

        assertEquals("Arbat 10", OrderManager.getInstance().getDraft().getDeparture().getTitle());
    }
}
