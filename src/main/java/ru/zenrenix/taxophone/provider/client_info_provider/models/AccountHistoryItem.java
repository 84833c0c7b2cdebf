package ru.zenrenix.taxophone.provider.client_info_provider.models;

/**
 * An entry of an account's balance history: what the operation was and whether money went out or
 * came in.
 */
public class AccountHistoryItem {

    public enum OperationKind {
        ORDER_PAYMENT,
        REPLENISH_BALANCE,
        REFERRAL,
        REFERRER,
        ORDER_EXTRA_OPERATIONS,
        PROMO_CODE,
        CANCEL_ORDER_PENALTY
    }

    public enum OperationType {
        INCOME,
        EXPENSE
    }
}
