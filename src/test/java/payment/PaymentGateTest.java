/*
 * Checks the payment paths: a card payment's status through the server's gate, and a Google Pay
 * tip. The card test posts a payment through the API service and asks CardStatusChecker for its
 * status, once before and once after the gate is set to pay. The Google Pay test checks the
 * request JSON built from a config, then resolves loadPaymentData into a host activity and reads
 * the result that activity records.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import api.ApiClient;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gh.GpayClientBuilder;
import gh.GpayConfig;

import gpay.GpayRequestBuilder;

import hh.CardStatusChecker;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardStatusRequest;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class PaymentGateTest {
    private Server server;

    @Before
    public void start() throws IOException {
        server = Server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds {"data":{"attributes":{...}}} for a 300.0 card payment and returns the id from the
     * response's data. Each call creates a new payment, so the second check sees one made after
     * setPaying(true).
     */
    private static String payByCard() {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("taxi_id", "city-taxi");
        attributes.addProperty("pay_token", "card-1");
        attributes.addProperty("payment_systems", "card");
        attributes.addProperty("amount", "300.0");
        JsonObject data = new JsonObject();
        data.add("attributes", attributes);
        JsonObject payment = new JsonObject();
        payment.add("data", data);
        return ApiClient.getService().postOrderPayment("key", payment).body().getAsJsonObject("data").get("id").getAsString();
    }

    @Test
    public void aCardPaymentIsReportedPaidOnlyWhenTheGatePays() throws IOException {
        // The gate is not set to pay yet, so the status check gives false.
        assertFalse(CardStatusChecker.check(new CardStatusRequest(payByCard())));

        server.gate.setPaying(true);
        assertTrue(CardStatusChecker.check(new CardStatusRequest(payByCard())));
    }

    /** Records the payment sheet's answer as the fare and tip screens receive it. */
    public static class SheetHostActivity extends Activity {
        /**
         * Integer.MIN_VALUE means that no result has arrived, which keeps an untouched activity
         * apart from a RESULT_CANCELED one.
         */
        int resultCode = Integer.MIN_VALUE;
        Intent data;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    @Test
    public void googlePayForATipIsReportedNotPaid() {
        GpayConfig config = new GpayConfig("merchant-1", "gateway-1", null);
        JsonElement request = new GpayRequestBuilder(config, "RUB").buildRequest(150);
        JsonObject transaction = request.getAsJsonObject().getAsJsonObject("transactionInfo");
        // An amount of 150 becomes the string "150.00", with two decimals.
        assertEquals("150.00", transaction.get("totalPrice").getAsString());
        assertEquals("gateway-1", request.getAsJsonObject().getAsJsonArray("allowedPaymentMethods").get(0).getAsJsonObject()
                .getAsJsonObject("tokenizationSpecification").getAsJsonObject("parameters").get("gateway").getAsString());
        // Changing only the config's first value to empty makes buildRequest return null.
        assertNull(new GpayRequestBuilder(new GpayConfig("", "gateway-1", null), "RUB").buildRequest(150));

        GpayClientBuilder builder = new GpayClientBuilder();
        builder.setConfig(config);
        PaymentsClient client = builder.build();
        SheetHostActivity activity = Robolectric.setupActivity(SheetHostActivity.class);
        // Request code 47 only routes the answer to onActivityResult, and idling the looper below
        // delivers it.
        AutoResolveHelper.resolveTask(client.loadPaymentData(PaymentDataRequest.fromJson(request.toString())), activity, 47);
        ShadowLooper.idleMainLooper();

        // A cancelled result with no PaymentData in its intent is the case the test name calls not
        // paid.
        assertEquals(Activity.RESULT_CANCELED, activity.resultCode);
        assertNull(PaymentData.getFromIntent(activity.data));
    }
}
