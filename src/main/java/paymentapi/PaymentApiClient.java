package paymentapi;

import api.ApiClient;

import ru.zenrenix.taxophone.api.payment.PaymentGateService;

/**
 * The payment calls' way to the card payment gate that ApiClient holds.
 */
public class PaymentApiClient {

    public static PaymentGateService getPaymentApi() {
        return ApiClient.getService();
    }
}
