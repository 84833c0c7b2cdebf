package promo;

import com.google.gson.annotations.SerializedName;

/**
 * A code the user entered for orders, as the server's check tells of it: a friend's referral
 * code ("referral") or the company's promo code ("promo"), and the fixed price of an order with
 * it, empty when it gives none.
 */
public class PromoCode {
    @SerializedName("code")
    String code;

    @SerializedName("type")
    String type;

    @SerializedName("price")
    String price;

    public PromoCode(String code, String type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    @SerializedName("value")
    String value;

    @SerializedName("valid_until")
    String validUntil;

    @SerializedName("count")
    int count;

    /** What the code gives, as the server writes it (e.g. "100" or "10%"); empty or "0" when nothing. */
    public String getValue() {
        return value;
    }

    /** The last day the code works, as the server writes it; empty when it doesn't expire. */
    public String getValidUntil() {
        return validUntil;
    }

    /** How many more orders the code works for. */
    public int getCount() {
        return count;
    }

    /** The count as the list shows it, e.g. "x3". */
    public String getCountText() {
        return "x" + count;
    }
}
