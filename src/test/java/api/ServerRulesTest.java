package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import errors.ApiErrorCheck;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
    private static final long STEP = 60_000;
    private Server server;

    @Before
    public void start() throws IOException {
        server = Server.start(0);
        server.orders.setStep(STEP);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static JsonObject body(String key, Object value) {
        JsonObject body = new JsonObject();
        body.addProperty(key, String.valueOf(value));
        return body;
    }

    private static JsonObject data(Response<JsonObject> response) {
        return response.body().getAsJsonObject("data");
    }

    private static int code(Response<JsonObject> response) {
        return response.body().get("code").getAsInt();
    }

    private String signIn(String phone) {
        TaxophoneApiService api = ApiClient.getApi();
        assertEquals(0, code(api.requestSmsCode(body("phone", phone))));
        JsonObject confirm = body("phone", phone);
        confirm.addProperty("code", server.accounts.smsCode(phone));
        return data(api.confirmSmsCode(confirm)).get("token").getAsString();
    }

    private static JsonObject trip(double... latLon) {
        JsonArray points = new JsonArray();
        for (int i = 0; i < latLon.length; i += 2) {
            JsonObject point = new JsonObject();
            point.addProperty("lat", latLon[i]);
            point.addProperty("lon", latLon[i + 1]);
            points.add(point);
        }
        JsonObject order = new JsonObject();
        order.add("addresses", points);
        order.addProperty("crew_group", 2);
        order.addProperty("crew_group_id", 2);
        return order;
    }

    private String state(String token, long orderId) {
        return data(ApiClient.getInstance().getOrderState(token, String.valueOf(orderId), false, null, false, false, false, false, null, null))
                .get("state").getAsString();
    }

    @Test
    public void anOrderMovesOnWithTheClockAndCancellingItCostsAPenaltyOnceACarIsAssigned() {
        String token = signIn("+7 900 111-22-33");
        JsonObject order = trip(55.7579, 37.6130, 55.9726, 37.4146);
        double cost = data(ApiClient.getInstance().calculateCost(token, order)).get("cost").getAsDouble();
        JsonObject created = data(ApiClient.getInstance().createOrderRequest(token, "guid-1", order));
        long orderId = created.get("order_id").getAsLong();
        assertEquals(cost, created.get("cost").getAsDouble(), 0);
        assertTrue(cost > 250);
        assertEquals("new", state(token, orderId));

        server.advance(STEP);
        assertEquals("crew_assigned", state(token, orderId));
        Response<JsonObject> refused = ApiClient.getInstance().cancelOrderRequest(token, body("order_id", orderId));
        assertEquals(106, code(refused));
        assertEquals(Math.round(cost * 0.1), data(refused).get("sum").getAsDouble(), 0);

        server.advance(3 * STEP);
        assertEquals("finished", state(token, orderId));
        assertEquals(105, code(ApiClient.getInstance().cancelOrderRequest(token, body("order_id", orderId))));
        assertEquals(orderId, data(ApiClient.getInstance().getOrdersHistory(token, true, null, 1))
                .getAsJsonArray("orders").get(0).getAsJsonObject().get("order_id").getAsLong());
    }

    @Test
    public void aRefusedTokenIsTheAppsAuthErrorAndAnUnreachableServerGivesNoResponse() throws IOException {
        assertTrue(ApiErrorCheck.isApiError(code(ApiClient.getInstance().getOrdersHistory("stale", true, null, 1))));

        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("taxophone.port", String.valueOf(socket.getLocalPort()));
        }
        assertNull(ApiClient.getInstance().getServerTime());
    }

    @Test
    public void theCardGateTakesNoPaymentUnlessTheTestMakesItPay() {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("taxi_id", "city-taxi");
        attributes.addProperty("pay_token", "token");
        attributes.addProperty("payment_systems", "gpay");
        attributes.addProperty("amount", "300.0");
        JsonObject payment = new JsonObject();
        payment.add("data", new JsonObject());
        payment.getAsJsonObject("data").add("attributes", attributes);

        String failed = ApiClient.getService().postOrderPayment("key", payment).body().getAsJsonObject("data").get("id").getAsString();
        assertEquals(422, ApiClient.getService().confirmPaymentRequest("key", failed, new JsonObject()).code());

        server.gate.setPaying(true);
        String paid = ApiClient.getService().postOrderPayment("key", payment).body().getAsJsonObject("data").get("id").getAsString();
        assertEquals(204, ApiClient.getService().confirmPaymentRequest("key", paid, new JsonObject()).code());
    }
}
