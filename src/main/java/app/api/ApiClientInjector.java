package app.api;

import api.ApiClient;

import ru.zenrenix.taxophone.api.payment.PaymentGateService;

/**
 * Writes the client's card payment gate service, with no null check.
 */
public final class ApiClientInjector {
    public static void injectPaymentGate(ApiClient client, PaymentGateService paymentGate) {
        client.paymentGate = paymentGate;
    }
}
