package ru.zenrenix.taxophone.ui.balance_detail.models;

import java.io.Serializable;

/**
 * One account of the balance screen's pager: its kind, the line under its title and its amount.
 */
public class AccountModel implements Serializable {

    public enum Type {
        BUSINESS,
        PERSONAL,
        BONUS,
        FAMILY
    }

    private final Type type;
    private final String subtitle;
    private final double amount;
    private final boolean valueShown;

    public AccountModel(Type type, String subtitle, double amount, boolean valueShown) {
        this.type = type;
        this.subtitle = subtitle;
        this.amount = amount;
        this.valueShown = valueShown;
    }

    public Type getType() {
        return type;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public double getAmount() {
        return amount;
    }

    /** A family member's account shows no amount. */
    public boolean isValueShown() {
        return valueShown;
    }
}
