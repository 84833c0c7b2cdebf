package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The payment gate's payment resource, the "data" of its answer: {"id", "attributes": {"status",
 * "confirmation", "confirmation_path", "card_id", "fee", "bonus_balance"}}.
 */
public class GpayTransactionResponse {
    String id;
    Attributes attributes;

    static class Attributes {
        BaseTransaction.Status status;
        String confirmation;
        @SerializedName("confirmation_path")
        String confirmationPath;
        @SerializedName("card_id")
        String cardId;
        String fee;
        @SerializedName("bonus_balance")
        String bonusBalance;
    }
}
