package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The payment the order server takes by itself when the trip ends: how, and how far it got.
 */
public class AutoPaymentForState {
    @SerializedName("pay_system")
    private OrdersHistoryItem.PaySystem paySystem;
    @SerializedName("status")
    private String status;
    @SerializedName("hold_status")
    private String holdStatus;

    public OrdersHistoryItem.PaySystem getPaySystem() {
        return paySystem;
    }

    public String getStatus() {
        return status;
    }

    public String getHoldStatus() {
        return holdStatus;
    }
}
