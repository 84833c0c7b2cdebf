package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A balance refill or a tip paid at the payment gate.
 */
public class CashlessTransaction extends BaseTransaction {

    public CashlessTransaction(Refill refill) {
        super(refill);
    }
}
