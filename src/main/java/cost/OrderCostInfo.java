package cost;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An order's cost as the order server reports it: the total, how it splits between cash, card,
 * account and bonus, the distance, and the items it is made of.
 */
public class OrderCostInfo {

    /**
     * One line of the cost: what it is for and how much.
     */
    public static class Item {
        @SerializedName("name")
        private String name;
        @SerializedName("sum")
        private double sum;

        public String getName() {
            return name;
        }

        public double getSum() {
            return sum;
        }
    }

    @SerializedName("cost")
    private double cost;
    @SerializedName("distance")
    private double distance;
    @SerializedName("price")
    private double price;
    @SerializedName("is_fixed")
    private boolean priceFixed;
    @SerializedName("is_negotiable")
    private boolean priceNegotiable;
    @SerializedName("cash_sum")
    private double cashSum;
    @SerializedName("cashless_sum")
    private double cashlessSum;
    @SerializedName("card_sum")
    private double cardSum;
    @SerializedName("bonus_sum")
    private double bonusSum;
    @SerializedName("auto_cashless")
    private boolean autoCashless;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("commission_included")
    private boolean commissionIncluded;
    @SerializedName("items")
    private List<Item> items;

    public double getCost() {
        return cost;
    }

    /**
     * The cost is the total.
     */
    public double getTotalSum() {
        return cost;
    }

    public double getDistance() {
        return distance;
    }

    public double getPrice() {
        return price;
    }

    public boolean isPriceFixed() {
        return priceFixed;
    }

    public boolean isPriceNegotiable() {
        return priceNegotiable;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public boolean isAutoCashless() {
        return autoCashless;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public boolean isCommissionIncluded() {
        return commissionIncluded;
    }

    public List<Item> getItems() {
        return items;
    }
}
