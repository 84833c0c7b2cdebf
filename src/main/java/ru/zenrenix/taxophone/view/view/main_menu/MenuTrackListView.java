package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.address3.AddressBeforeCreating;
import app.address3.AddressData;
import app.order.OrderManager;
import app.order2.PreliminaryOrder;
import menu.MenuItemListener;
import menu.MenuSwipeCallback;
import ru.zenrenix.taxophone.view.adapters.TrackAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

/**
 * The route as a list: departure, stops and destination, to reorder by dragging, remove by swiping
 * and add to. It edits the draft, or the copy of a created order being changed.
 */
public class MenuTrackListView extends BaseOverScrollView implements TrackAdapter.TrackAdapterListener, MenuItemListener {

    public enum TrackListMode {
        UNCREATED_ORDER, CREATED_ORDER
    }

    public interface TrackListListener {
        void onTrackChanged();

        void onAddAddressRequested();

        void onFinishEditing();

        default void onTrackHidden() {
        }

        default void onReturnToTrack() {
        }

        default void onMenuStopped() {
        }
    }

    private final TrackAdapter adapter = new TrackAdapter();
    private final MenuSwipeCallback swipeCallback = new MenuSwipeCallback(adapter);
    private final ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
    private TrackListMode mode = TrackListMode.UNCREATED_ORDER;
    private TrackListListener listener;
    private PreliminaryOrder updatedOrder;
    private List<AddressBeforeCreating> items = new ArrayList<>();

    public MenuTrackListView(Context context) {
        super(context);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        touchHelper.attachToRecyclerView(list);
        adapter.setListener(this);
        adapter.setDragHelper(this);
        addView(list);
    }

    public void setDisplayType(TrackListMode mode) {
        this.mode = mode;
        adapter.setOrderMode(mode);
        swipeCallback.setOrderState(mode);
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(PreliminaryOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public PreliminaryOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Lists the route afresh: the draft's, or the changed order's.
     */
    @Override
    public void onContentReady() {
        items = new ArrayList<>();
        if (mode == TrackListMode.UNCREATED_ORDER) {
            items.addAll(OrderManager.getInstance().getDraft().getAddresses());
        } else if (updatedOrder != null && updatedOrder.getAddresses() != null) {
            for (AddressData address : updatedOrder.getAddresses()) {
                items.add(new AddressBeforeCreating(address));
            }
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * The draft takes the list's order at once, and a created order's edited copy through onRouteChanged.
     */
    @Override
    public void onItemsChanged() {
        if (mode == TrackListMode.UNCREATED_ORDER) {
            OrderManager.getInstance().getDraft().setAddresses(new ArrayList<>(items));
        }
        onRouteChanged();
        if (listener != null) {
            listener.onTrackChanged();
        }
    }

    @Override
    public void onRouteChanged() {
        if (updatedOrder != null) {
            List<AddressData> route = new ArrayList<>();
            for (AddressBeforeCreating address : items) {
                route.add(new AddressData(address, true));
            }
            updatedOrder.setAddresses(route);
        }
    }

    @Override
    public void onAddAddress() {
        if (listener != null) {
            listener.onMenuStopped();
            listener.onReturnToTrack();
            listener.onAddAddressRequested();
        }
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /** The list is put away; the host hears it is hidden and goes back to its main screen. */
    public void close() {
        if (listener != null) {
            listener.onTrackHidden();
            listener.onFinishEditing();
        }
    }

    /** A shown list closes on back; otherwise back is not its. */
    public boolean handleBack() {
        if (!isShown()) {
            return false;
        }
        close();
        return true;
    }

    private String orderState;

    /** The state of the running order whose route is edited ("new" until a car takes it). */
    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public String getOrderState() {
        return orderState;
    }

    /** As inflated from a layout, with its id. */
    public MenuTrackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        touchHelper.attachToRecyclerView(list);
        adapter.setListener(this);
        adapter.setDragHelper(this);
        addView(list);
    }
}
