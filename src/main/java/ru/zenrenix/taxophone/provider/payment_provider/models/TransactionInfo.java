package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * An order's payment state together with the client's bonus balance, which the gate adds after a
 * bonus payment.
 */
public class TransactionInfo extends PaymentState {
    private final String bonusBalance;

    public TransactionInfo(GpayTransactionResponse response) {
        super(response);
        bonusBalance = response.attributes != null ? response.attributes.bonusBalance : null;
    }

    public String getBonusBalance() {
        return bonusBalance;
    }
}
