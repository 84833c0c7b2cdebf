package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Which card payment at the payment gate to check.
 */
public class CardStatusRequest {
    private final String paymentId;

    public CardStatusRequest(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
