package partners;

/**
 * The partner whose link the app was opened with (its "partner_id" and "internal_code"
 * parameters); orders created after it name the partner.
 */
public class PartnerInfo {
    private final String partnerId;
    private final String internalCode;

    public PartnerInfo(String partnerId, String internalCode) {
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
