/*
 * Shows OrdersHistoryItem rows in a RecyclerView. submitItems replaces the adapter's copy of the
 * orders. onBindViewHolder fills four text views per row: the finish time as text from
 * OrderHelper.getSubtitle, the tariff name from the crew group, and the titles of the departure
 * and arrival addresses, hiding the arrival line when the order has none.
 */
package history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.address3.AddressData;

import ek.OrderHelper;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The past orders, one row each: when the order finished, its tariff and its route.
 */
public class OrdersHistoryAdapter extends BaseRecyclerAdapter<OrdersHistoryAdapter.OrderViewHolder> {
    private final OrderHelper orderHelper = new OrderHelper();
    private final List<OrdersHistoryItem> items = new ArrayList<>();

    /**
     * Only swaps the contents and makes no notify call, so rows already on screen keep their old
     * data until the RecyclerView is told of the change.
     */
    public void submitItems(List<OrdersHistoryItem> orders) {
        items.clear();
        items.addAll(orders);
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OrderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_orders_history, parent, false));
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        OrdersHistoryItem item = items.get(position);
        CrewType tariff = item.getCrewGroup();
        // getSubtitle gives an empty string when the finish time is null or DateParser yields no
        // date, so the date line is blank rather than missing.
        holder.dateView.setText(orderHelper.getSubtitle(item));
        holder.tariffView.setText(tariff != null ? tariff.getName() : null);
        holder.departureView.setText(title(item.getDepartureAddress()));
        holder.arrivalView.setText(title(item.getArrivalAddress()));
        // Set on every bind, in both directions, because holders are reused: a row reused from an
        // order with an arrival has to hide the line again for an order without one.
        holder.arrivalView.setVisibility(item.getArrivalAddress() != null ? View.VISIBLE : View.GONE);
        setupItemView(holder.itemView, position);
    }

    private static String title(AddressData address) {
        return address != null ? address.getTitle() : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {
        final TextView dateView;
        final TextView tariffView;
        final TextView departureView;
        final TextView arrivalView;

        OrderViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.history_item_date);
            tariffView = itemView.findViewById(R.id.history_item_tariff);
            departureView = itemView.findViewById(R.id.history_item_departure);
            arrivalView = itemView.findViewById(R.id.history_item_arrival);
        }
    }
}
