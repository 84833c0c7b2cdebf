/*
 * Payment details of a past order, as Gson reads them from the JSON: the type, card, pay system,
 * and the amount paid by each means. getTotalCost adds the four amounts together. The time and
 * distance texts are kept as the server wrote them.
 */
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

    /**
     * Primitive doubles, so a sum the server omits reads as 0 and does not break getTotalCost.
     */
    @SerializedName("cash_sum")
    private double cashSum;
    @SerializedName("cashless_sum")
    private double cashlessSum;
    @SerializedName("bank_card_sum")
    private double cardSum;
    @SerializedName("time_text")
    private String timeText;
    @SerializedName("distance_text")
    private String distanceText;

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    /** The whole fare: bonus, cash, account and card together. */
    public double getTotalCost() {
        // For example, bonus 50, cash 100, cashless 0 and card 250 give 400. These are doubles, so
        // fractional sums may carry floating-point rounding.
        return bonusSum + cashSum + cashlessSum + cardSum;
    }

    /** The trip's time and distance as the server wrote them; null when it sent none. */
    public String getTimeText() {
        return timeText;
    }

    public String getDistanceText() {
        return distanceText;
    }
}
