/*
 * Fills a RecyclerView with BundleItem rows. setItems replaces the adapter's own list and redraws
 * every row. onBindViewHolder then puts each bundle's id, the size of its order list and the title
 * of its first address into three text views, which BundleViewHolder looks up once, when the row's
 * view is made.
 */
package gj;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.address3.AddressData;

import hi.BundleItem;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;

/**
 * The past special-transport bundles, one row each: the bundle's number, how many orders it had and
 * where the work was.
 */
public class BundlesAdapter extends BaseRecyclerAdapter<BundlesAdapter.BundleViewHolder> {
    private final List<BundleItem> items = new ArrayList<>();

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list don't
     * show until setItems runs again; notifyDataSetChanged makes the RecyclerView rebind all rows.
     */
    public void setItems(List<? extends BundleItem> bundles) {
        items.clear();
        items.addAll(bundles);
        notifyDataSetChanged();
    }

    @Override
    public BundleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BundleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bundles_history, parent, false));
    }

    @Override
    public void onBindViewHolder(BundleViewHolder holder, int position) {
        BundleItem item = items.get(position);
        List<AddressData> addresses = item.getBundle().getAddresses();
        holder.titleView.setText(holder.itemView.getContext().getString(R.string.bundles_history_item_title, item.getBundle().getId()));
        holder.ordersView.setText(holder.itemView.getContext().getString(R.string.bundles_history_item_orders, item.getOrders().size()));
        // Only the first address is shown. With a null or empty address list the text is set to
        // null, which also clears any title left by a reused holder.
        holder.addressView.setText(addresses != null && !addresses.isEmpty() ? addresses.get(0).getTitle() : null);
        setupItemView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class BundleViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView ordersView;
        final TextView addressView;

        BundleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.bundles_history_item_title);
            ordersView = itemView.findViewById(R.id.bundles_history_item_orders);
            addressView = itemView.findViewById(R.id.bundles_history_item_address);
        }
    }
}
