package ru.zenrenix.taxophone.provider.payment_provider.models;

import crew.Crew;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * A payment at the payment gate by a pay system's token (Google Pay): a tip for the order's driver
 * or a refill of the client's balance. The cost estimate and the app's key are not kept: the gate
 * takes the amount paid, and the key goes in the request's header.
 */
public class PaymentDetails {
    private final String vtmKey;
    private final String phone;
    private final String email;
    private final String payToken;
    private final String paySystem;
    private final String currency;
    private final Crew crew;
    private final ClientInfo clientInfo;
    private final double amount;
    private final PaymentOptions.GpayCardInfo gpayCardInfo;
    private final Long orderId;

    public PaymentDetails(double costEstimate, String vtmKey, String phone, String email, String payToken, String paySystem,
                          String currency, String apiKey, Crew crew, ClientInfo clientInfo, double amount,
                          PaymentOptions.GpayCardInfo gpayCardInfo, Long orderId) {
        this.vtmKey = vtmKey;
        this.phone = phone;
        this.email = email;
        this.payToken = payToken;
        this.paySystem = paySystem;
        this.currency = currency;
        this.crew = crew;
        this.clientInfo = clientInfo;
        this.amount = amount;
        this.gpayCardInfo = gpayCardInfo;
        this.orderId = orderId;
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

    /** The sum paid. */
    public double getClientBalance() {
        return amount;
    }

    /** The account the tip goes to: the order's driver, or null without a crew. */
    public String getOrderId() {
        return crew != null ? String.valueOf(crew.getId()) : null;
    }

    /** The order paid for, or null for a refill. */
    public Long getOrderNumber() {
        return orderId;
    }

    /** The client whose balance is refilled, or -1 without client info. */
    public int getClientId() {
        return clientInfo != null ? clientInfo.getId() : -1;
    }

    public PaymentOptions.GpayCardInfo getGpayCardInfo() {
        return gpayCardInfo;
    }
}
