package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A tip for the driver paid at the payment gate.
 */
public class TipsTransaction extends BaseTransaction {

    public TipsTransaction(GpayTransactionResponse response) {
        super(response);
    }
}
