package app.payment3;

/**
 * One choice in the top-up payment sheet: a bound card's id, "google_pay" or "add_card"; "" when
 * nothing is chosen.
 */
public class PaymentItem {
    private final String id;

    public PaymentItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
