/*
 * Base of the gate's payment models: its package-private constructor copies the id and attributes
 * of a parsed gate payment resource into fields that subclasses only read or test.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A payment made at the payment gate. When it waits for the client's confirmation, the
 * confirmation says how and the path where.
 */
public abstract class BaseTransaction {
    /**
     * Gson maps the gate's lowercase status strings to these constants by SerializedName; UNKNOWN
     * carries none, so Gson matches it only by its own name.
     */
    public enum Status {
        @SerializedName("new") NEW,
        @SerializedName("processing") PROCESSING,
        @SerializedName("success") SUCCESS,
        @SerializedName("failed") FAILED,
        @SerializedName("cancelled") CANCELLED,
        @SerializedName("waiting_confirm") WAITING_CONFIRM,
        UNKNOWN
    }

    private String paymentId;
    private Status status;
    private String confirmation;
    private String confirmationPath;
    private String cardId;

    BaseTransaction(GpayTransactionResponse response) {
        paymentId = response.id;
        // Without attributes only the id is set, and status and the other fields stay null, so
        // every status check fails.
        if (response.attributes != null) {
            status = response.attributes.status;
            confirmation = response.attributes.confirmation;
            confirmationPath = response.attributes.confirmationPath;
            cardId = response.attributes.cardId;
        }
    }

    public String getPaymentId() {
        return paymentId;
    }

    public Status getStatus() {
        return status;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public String getCardId() {
        return cardId;
    }
}
