package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The payment gate's answer to a balance refill or a tip: the same payment resource.
 */
public class Refill extends GpayTransactionResponse {
}
