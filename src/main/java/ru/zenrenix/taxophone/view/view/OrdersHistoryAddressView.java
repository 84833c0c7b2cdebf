package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.address3.AddressData;
import app.order2.PreliminaryOrder;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * An order's route, one line a place, from departure to destination.
 */
public class OrdersHistoryAddressView extends LinearLayout {

    /** Where the route is shown: a running order's details, or a past order's. */
    public enum DisplayType {
        STATUS, DETAIL
    }

    private DisplayType displayType = DisplayType.STATUS;
    private PreliminaryOrder order;

    public OrdersHistoryAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /** The order whose route is shown at the next onContentReady; null shows none. */
    public void setUpdatedOrder(PreliminaryOrder order) {
        this.order = order;
    }

    /**
     * Rebuilds the lines; the places left empty are skipped.
     */
    public void onContentReady() {
        removeAllViews();
        List<AddressData> addresses = order != null ? order.getAddresses() : historyAddresses();
        if (addresses == null) {
            return;
        }
        for (AddressData address : addresses) {
            if (address != null && !address.isEmpty()) {
                TextView line = new EllipsizedTextView(getContext());
                line.setText(address.getTitle());
                addView(line);
            }
        }
    }

    private OrdersHistoryItem ordersHistoryItem;

    public OrdersHistoryItem getOrdersHistoryItem() {
        return ordersHistoryItem;
    }

    /** A past order whose route is shown at the next onContentReady, in place of a running one. */
    public void setOrdersHistoryItem(OrdersHistoryItem ordersHistoryItem) {
        this.ordersHistoryItem = ordersHistoryItem;
        this.order = null;
    }

    private List<AddressData> historyAddresses() {
        if (ordersHistoryItem == null) {
            return null;
        }
        List<AddressData> addresses = new ArrayList<>();
        addresses.add(ordersHistoryItem.getDepartureAddress());
        addresses.addAll(ordersHistoryItem.getStopsAddress());
        addresses.add(ordersHistoryItem.getArrivalAddress());
        return addresses;
    }
}
