package gh;

/**
 * The company's Google Pay merchant: its merchant id at the payment gateway, the gateway's id
 * and, when set, the merchant name shown on the payment sheet.
 */
public class GpayConfig {
    private final String merchantId;
    private final String gatewayId;
    private final String merchantName;

    public GpayConfig(String merchantId, String gatewayId, String merchantName) {
        this.merchantId = merchantId;
        this.gatewayId = gatewayId;
        this.merchantName = merchantName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public String getMerchantName() {
        return merchantName;
    }
}
