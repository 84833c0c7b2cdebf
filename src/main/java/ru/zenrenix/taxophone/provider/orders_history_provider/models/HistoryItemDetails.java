package ru.zenrenix.taxophone.provider.orders_history_provider.models;

/**
 * Whose a past order was, and why it was cancelled.
 */
public class HistoryItemDetails {
    private final int clientId;
    private final String cancelReason;

    HistoryItemDetails(int clientId, String cancelReason) {
        this.clientId = clientId;
        this.cancelReason = cancelReason;
    }

    public int getClientId() {
        return clientId;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    private String carInfo;

    HistoryItemDetails(int clientId, String cancelReason, String carInfo) {
        this(clientId, cancelReason);
        this.carInfo = carInfo;
    }

    /**
     * The car that took the order (model, colour, plate); null when none did.
     */
    public String getCarInfo() {
        return carInfo;
    }
}
