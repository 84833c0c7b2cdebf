package ru.zenrenix.taxophone.provider.orders_history_provider.models;

/**
 * Whose a past order was, its tariff, and why it was cancelled.
 */
public class HistoryItemDetails {
    private final int clientId;
    private final int crewTypeId;
    private final String cancelReason;

    HistoryItemDetails(int clientId, int crewTypeId, String cancelReason) {
        this.clientId = clientId;
        this.crewTypeId = crewTypeId;
        this.cancelReason = cancelReason;
    }

    public int getClientId() {
        return clientId;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public String getCancelReason() {
        return cancelReason;
    }
}
