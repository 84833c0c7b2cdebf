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

    PromoCode(String code, String type) {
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
}
