package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * What the payment gate answers to a new card: the bound card (BankCard), or the card waiting for
 * its authorization (CardForGate).
 */
public abstract class CardData {
}
