package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * What confirming or cancelling a gate payment needs: the order, the payment and the app's key.
 */
public class PaymentConfirmRequest {
    private final long orderId;
    private final String transactionId;
    private final String apiKey;

    public PaymentConfirmRequest(long orderId, String transactionId, String apiKey) {
        this.orderId = orderId;
        this.transactionId = transactionId;
        this.apiKey = apiKey;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getApiKey() {
        return apiKey;
    }
}
