/*
 * Turns an amount into the JSON object that Google Pay's payment data request expects: one CARD
 * method whose token goes to the gateway named in GpayConfig, a transaction with a final price in
 * the given currency, and merchantInfo when a name is set. Each call builds a new tree from the
 * config and currency fixed at construction.
 */
package gpay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gh.GpayConfig;

import java.util.Locale;

/**
 * The Google Pay payment data request (API version 2) for one card payment: the card is tokenized
 * for the company's payment gateway, and the price is final.
 */
public class GpayRequestBuilder {
    private final GpayConfig config;
    private final String currencyCode;

    public GpayRequestBuilder(GpayConfig config, String currencyCode) {
        this.config = config;
        this.currencyCode = currencyCode;
    }

    /**
     * Null when the amount is not positive, or the merchant or the gateway is not set up. The
     * price has two decimals, e.g. 150 gives "150.00".
     */
    public JsonElement buildRequest(double amount) {
        // Only the merchant id and the gateway id are required; a missing merchant name just drops
        // merchantInfo below. An amount of 0 or -5 returns null before any JSON is built.
        if (amount <= 0 || config == null || isEmpty(config.getMerchantId()) || isEmpty(config.getGatewayId())) {
            return null;
        }
        JsonObject tokenization = new JsonObject();
        tokenization.addProperty("type", "PAYMENT_GATEWAY");
        JsonObject gateway = new JsonObject();
        gateway.addProperty("gateway", config.getGatewayId());
        gateway.addProperty("gatewayMerchantId", config.getMerchantId());
        tokenization.add("parameters", gateway);

        JsonObject card = new JsonObject();
        card.addProperty("type", "CARD");
        JsonObject parameters = new JsonObject();
        parameters.add("allowedAuthMethods", array("PAN_ONLY", "CRYPTOGRAM_3DS"));
        parameters.add("allowedCardNetworks", array("MASTERCARD", "VISA"));
        card.add("parameters", parameters);
        card.add("tokenizationSpecification", tokenization);

        JsonObject transaction = new JsonObject();
        transaction.addProperty("totalPriceStatus", "FINAL");
        // Locale.US keeps a dot as the decimal mark whatever the device's language is; %.2f rounds
        // half up, so 99.999 becomes "100.00".
        transaction.addProperty("totalPrice", String.format(Locale.US, "%.2f", amount));
        transaction.addProperty("currencyCode", currencyCode);

        JsonObject request = new JsonObject();
        // apiVersion 2 with apiVersionMinor 0 declares request format 2.0 to Google Pay.
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        JsonArray methods = new JsonArray();
        methods.add(card);
        request.add("allowedPaymentMethods", methods);
        request.add("transactionInfo", transaction);
        // An empty name counts the same as null, so the payment sheet gets no merchantInfo rather
        // than a blank one.
        if (!isEmpty(config.getMerchantName())) {
            JsonObject merchant = new JsonObject();
            merchant.addProperty("merchantName", config.getMerchantName());
            request.add("merchantInfo", merchant);
        }
        return request;
    }

    private static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
