/*
 * Holds the owner's choice of payment methods for a family account and turns it into the server's
 * body for that change. The flags and the card id are fixed at construction. toJson writes the
 * client id, the three method flags, the family and pending switches and the card id, each under
 * its own key. Getters expose the card id and the family and bank-card switches to callers that
 * act on them on their own.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.internal;

import com.google.gson.JsonObject;

/**
 * What the family account's members may pay with: cash, bonuses, a card (cardId, when the owner
 * picked one), and whether the family may use the owner's card at all.
 */
public class ChangeFamilyAccountRequest {
    private final String clientId;
    private final boolean cashAllowed;
    private final boolean bonusAllowed;
    private final boolean cardAllowed;
    private final boolean familyAvailable;
    private final boolean pendingRequest;
    private final String cardId;
    private final boolean useBankCard;

    public ChangeFamilyAccountRequest(String clientId, boolean cashAllowed, boolean bonusAllowed, boolean cardAllowed,
                                      boolean familyAvailable, boolean pendingRequest, String cardId, boolean useBankCard) {
        this.clientId = clientId;
        this.cashAllowed = cashAllowed;
        this.bonusAllowed = bonusAllowed;
        this.cardAllowed = cardAllowed;
        this.familyAvailable = familyAvailable;
        this.pendingRequest = pendingRequest;
        this.cardId = cardId;
        this.useBankCard = useBankCard;
    }

    public String getCardId() {
        return cardId;
    }

    public boolean isFamilyAvailable() {
        return familyAvailable;
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    /** The server's body. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("client_id", clientId);
        json.addProperty("cash", cashAllowed);
        json.addProperty("bonus", bonusAllowed);
        json.addProperty("card", cardAllowed);
        json.addProperty("family_available", familyAvailable);
        json.addProperty("pending_request", pendingRequest);
        // Gson's addProperty stores a null cardId as a JSON null, so card_id is always present in
        // the object, unlike the optional name and phone of a member change.
        json.addProperty("card_id", cardId);
        return json;
    }
}
