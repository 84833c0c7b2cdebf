/*
 * Immutable bundle of all an order payment by a pay system's token needs: sum, keys, contact
 * details, token, pay system, currency and order; the constructor sets each final field once and
 * the getters only read them.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * An order's payment at the payment gate, by a pay system's token.
 */
public class OrderPaymentRequest {
    private final double amount;
    private final String vtmKey;
    private final String phone;
    private final String email;
    private final String payToken;
    private final String paySystem;
    private final String currency;
    private final String apiKey;
    /**
     * A boxed Long, so the order may be null, unlike the primitive amount.
     */
    private final Long orderId;

    /**
     * Arguments follow the field order; phone, email and token are all Strings, so swapping them
     * still compiles.
     */
    public OrderPaymentRequest(double amount, String vtmKey, String phone, String email, String payToken,
                               String paySystem, String currency, String apiKey, Long orderId) {
        this.amount = amount;
        this.vtmKey = vtmKey;
        this.phone = phone;
        this.email = email;
        this.payToken = payToken;
        this.paySystem = paySystem;
        this.currency = currency;
        this.apiKey = apiKey;
        this.orderId = orderId;
    }

    public double getAmount() {
        return amount;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPayToken() {
        return payToken;
    }

    public String getPaySystem() {
        return paySystem;
    }

    public String getCurrency() {
        return currency;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Long getOrderId() {
        return orderId;
    }
}
