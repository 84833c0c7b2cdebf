package partner;

/**
 * A partner's link with a code of its own ("partner_id" and "partner_code" parameters): orders
 * created after it name the partner and that code.
 */
public class PartnerCode {
    private final String partnerId;
    private final String internalCode;

    public PartnerCode(String partnerId, String internalCode) {
        this.partnerId = partnerId;
        this.internalCode = internalCode;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getInternalCode() {
        return internalCode;
    }
}
