package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * An order's payment as the payment gate reports it: "new" while nothing is paid, then in
 * progress, waiting for the client's confirmation, paid, or failed.
 */
public class PaymentState extends BaseTransaction {
    private final String fee;

    public PaymentState(GpayTransactionResponse response) {
        super(response);
        fee = response.attributes != null ? response.attributes.fee : null;
    }

    /** The gate's fee for the payment, as the gate formats it, or null. */
    public String getFee() {
        return fee;
    }

    /** Nothing is paid or waiting yet, so a payment may start. */
    public boolean isReady() {
        return getStatus() == Status.NEW || isFailed();
    }

    public boolean isInProgress() {
        return getStatus() == Status.PROCESSING;
    }

    public boolean isAuthRequired() {
        return getStatus() == Status.WAITING_CONFIRM;
    }

    public boolean isSuccess() {
        return getStatus() == Status.SUCCESS;
    }

    public boolean isFailed() {
        return getStatus() == Status.FAILED || getStatus() == Status.CANCELLED;
    }

    /** How the client confirms the payment: "amount" (a code) or "web_form". */
    public String getAuthType() {
        return getConfirmation();
    }

    public String getAuthUrl() {
        return getConfirmationPath();
    }
}
