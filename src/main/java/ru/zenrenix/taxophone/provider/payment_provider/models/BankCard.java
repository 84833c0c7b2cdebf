/*
 * Holds a card bound at the payment gate, filled in through setters; readers get the masked
 * number, its last four characters, a title made of the brand and those digits, and
 * case-insensitive checks of the payment system against Visa and Mastercard.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A card bound at the payment gate. The number is masked with '*', e.g. "4111********1111".
 */
public class BankCard extends CardData {
    private String cardId;
    private String cardNumber;
    private String brand;
    private boolean authorized;
    private String paymentSystem;
    private boolean familyAvailable;
    private boolean isDefault;
    // The phone of the card's owner.
    private String extra;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getMaskedNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getLastFourDigits() {
        // Keeps the last four characters, so "4111********1111" gives "1111"; a number of four
        // characters or fewer, such as "1234", comes back whole.
        return cardNumber.length() > 4 ? cardNumber.substring(cardNumber.length() - 4) : cardNumber;
    }

    /** The brand and the last four digits, e.g. "VISA 1111". */
    public String getTitle() {
        return brand + " " + getLastFourDigits();
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public boolean isVisa() {
        // Calling equalsIgnoreCase on the literal makes a null payment system give false, and
        // "VISA" or "Visa" match too.
        return "visa".equalsIgnoreCase(paymentSystem);
    }

    public boolean isMastercard() {
        return "mastercard".equalsIgnoreCase(paymentSystem);
    }

    public void setFamilyAvailable(boolean familyAvailable) {
        this.familyAvailable = familyAvailable;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /** Whether family members may pay with this card. */
    public boolean isFamilyAvailable() {
        return familyAvailable;
    }
}
