/*
 * Renders the current orders or bundles as a list of two-line rows on one RecyclerView built in
 * code. showOrders and showBundles turn each item into a title and a note, then hand the rows with
 * the selection callback to a single RowsAdapter, which replaces its data each time. initialize
 * only sets the top bar: its title by tab type and its click to the back callback.
 */
package ru.zenrenix.taxophone.ui.current_orders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.address3.AddressData;
import app.order2.Order;

import callbacks.Callback1;

import currentorders.CurrentOrdersViewContract;
import ij.TabType;

import kotlin.Unit;

import mvp.BackCallback;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The client's current orders, or bundles, one row each: where from and where to, and how far the
 * order has gone.
 */
public class CurrentOrdersView extends FrameLayout implements CurrentOrdersViewContract {
    /**
     * Created once and kept for the view's life; each show call swaps its rows.
     */
    private final RowsAdapter adapter = new RowsAdapter();

    public CurrentOrdersView(Context context) {
        super(context);
        RecyclerView list = new RecyclerView(context);
        // A RecyclerView with an id can save and restore its scroll position with the view state.
        list.setId(R.id.current_orders_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(TopBarView topBarView, BackCallback backCallback, TabType displayType) {
        // Any tab type other than BUNDLES gets the orders title.
        topBarView.setTitle(getContext().getString(displayType == TabType.BUNDLES
                ? R.string.current_bundles_title : R.string.current_orders_title));
        topBarView.setClickListener(v -> backCallback.call());
    }

    @Override
    public void showOrders(List<Order> orders, Callback1<? super Integer, Unit> onSelected) {
        List<String[]> rows = new ArrayList<>();
        for (Order order : orders) {
            // For an order the title is its route from first to last route point and the note is
            // its state.
            rows.add(new String[]{route(order.getFirstRoutePoint(), order.getLastRoutePoint()), stateText(order.getState())});
        }
        adapter.show(rows, onSelected);
    }

    @Override
    public void showBundles(List<OrderBundle> bundles, Callback1<? super Integer, Unit> onSelected) {
        List<String[]> rows = new ArrayList<>();
        for (OrderBundle bundle : bundles) {
            List<AddressData> addresses = bundle.getAddresses();
            boolean hasRoute = addresses != null && !addresses.isEmpty();
            // For a bundle the title carries its id and the note is its route; with no addresses
            // the note is null and gets hidden. With addresses A, B, C the note is A → C; with
            // only A it is just A.
            rows.add(new String[]{getContext().getString(R.string.current_bundle_title, bundle.getId()),
                    hasRoute ? route(addresses.get(0), addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null) : null});
        }
        adapter.show(rows, onSelected);
    }

    /**
     * A null start gives an empty departure, so a null start with end B gives the arrow then B,
     * and both null give an empty string.
     */
    private static String route(AddressData from, AddressData to) {
        String departure = from != null ? from.getTitle() : "";
        return to != null ? departure + " \u2192 " + to.getTitle() : departure;
    }

    /**
     * Any state not checked here, null included, reads as searching.
     */
    private String stateText(String state) {
        if ("finished".equals(state)) {
            return getContext().getString(R.string.current_order_state_finished);
        } else if ("client_inside".equals(state)) {
            return getContext().getString(R.string.current_order_state_on_the_way);
        } else if ("crew_at_place".equals(state)) {
            return getContext().getString(R.string.current_order_state_car_waiting);
        } else if ("crew_assigned".equals(state)) {
            return getContext().getString(R.string.current_order_state_car_coming);
        }
        return getContext().getString(R.string.current_order_state_searching);
    }

    /**
     * Two lines a row: a title and a note.
     */
    private static class RowsAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {
        private List<String[]> rows = new ArrayList<>();

        /**
         * The rows list is kept as given, not copied, and the click listener is set again on each
         * call so it calls the latest onSelected.
         */
        void show(List<String[]> rows, Callback1<? super Integer, Unit> onSelected) {
            this.rows = rows;
            setOnItemClickListener(onSelected::invoke);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_current_order, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(R.id.current_order_title)).setText(rows.get(position)[0]);
            TextView note = holder.itemView.findViewById(R.id.current_order_note);
            note.setText(rows.get(position)[1]);
            // Visibility is set on every bind because a recycled row keeps the one from its last
            // use.
            note.setVisibility(rows.get(position)[1] != null ? View.VISIBLE : View.GONE);
            setupItemView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
