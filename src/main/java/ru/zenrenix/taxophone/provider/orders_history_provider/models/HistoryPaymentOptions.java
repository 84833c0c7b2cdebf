package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * How a past order was paid.
 */
public class HistoryPaymentOptions {
    @SerializedName("payment_type")
    private String paymentType;
    @SerializedName("card_id")
    private String cardId;
    @SerializedName("bonus_sum")
    private double bonusSum;
    @SerializedName("pay_system")
    private OrdersHistoryItem.PaySystem paySystem;

    public String getPaymentType() {
        return paymentType;
    }

    public String getCardId() {
        return cardId;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public OrdersHistoryItem.PaySystem getPaySystem() {
        return paySystem;
    }
}
