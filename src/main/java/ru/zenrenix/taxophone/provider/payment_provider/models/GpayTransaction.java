package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A Google Pay payment of an order at the payment gate.
 */
public class GpayTransaction extends BaseTransaction {

    public GpayTransaction(GpayTransactionResponse response) {
        super(response);
    }
}
