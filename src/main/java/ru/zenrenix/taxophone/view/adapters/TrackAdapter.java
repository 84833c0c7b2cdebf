/*
 * Shows an order's route as rows: departure first, arrival last, stops between. The user can
 * reorder rows by dragging and remove them by swipe or button. Drag and swipe callbacks and the
 * remove button change the shared items list in place, notify the RecyclerView and then the
 * TrackAdapterListener. orderMode sets the rules: before the order exists every row may move and
 * be removed, while for a created order the departure row changes only when OrderManager allows
 * repeating the order.
 */
package ru.zenrenix.taxophone.view.adapters;

import menu.ItemTouchViewHolder;
import menu.ItemTouchListener;
import menu.MenuItemListener;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import app.address3.AddressBeforeCreating;

import app.order.OrderManager;

import analytics.Analytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;
import ru.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

import recycler.BaseRecyclerAdapter;

public class TrackAdapter extends BaseRecyclerAdapter<TrackAdapter.TrackViewHolder> implements ItemTouchListener {

    /**
     * This is the caller's list itself, so moves and removals change it directly and the owner
     * sees them. setItems sends no notification.
     */
    private List<AddressBeforeCreating> items;
    private TrackAdapterListener listener;
    /**
     * Must be set before a drag handle is touched, because onDragTouch calls it without a null
     * check.
     */
    private MenuItemListener dragHelper;

    /**
     * Defaults to the pre-creation rules. Each holder's constructor reads it, so set it before
     * rows are created.
     */
    private MenuTrackListView.TrackListMode orderMode = MenuTrackListView.TrackListMode.UNCREATED_ORDER;

    /**
     * One selected-row background, built on first use and reused by every holder.
     */
    private Drawable backgroundDrawable;

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
        return new TrackViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    /**
     * Being allowed to repeat the order is what lets a created order's departure row be moved or
     * removed.
     */
    public boolean isTrackEditable() {
        return OrderManager.getInstance().canRepeatOrder();
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        if (orderMode == MenuTrackListView.TrackListMode.UNCREATED_ORDER) {
            if (fromPosition < toPosition) {
                // Adjacent swaps slide the item one step at a time and keep the others in order.
                // Moving 1 to 3 swaps 1 with 2, then 2 with 3, so the item lands at 3 and the old
                // rows 2 and 3 shift to 1 and 2.
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            Analytics.getInstance().logTrackMoved();
            notifyItemMoved(fromPosition, toPosition);
            if (listener != null) {
                listener.onItemsChanged();
                Analytics.getInstance().logEvent("on_stop_move_from_track", new Bundle());
            }
        } else if (orderMode == MenuTrackListView.TrackListMode.CREATED_ORDER) {
            // && binds tighter than ||, so the move goes through when neither end is the departure
            // row, or whenever the track is editable. Otherwise the list and screen stay
            // unchanged.
            if (fromPosition != 0 && toPosition != 0 || isTrackEditable()) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(items, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(items, i, i - 1);
                    }
                }
                Analytics.getInstance().logTrackMoved();
                notifyItemMoved(fromPosition, toPosition);
                if (listener != null) {
                    listener.onItemsChanged();
                }
            }
        }
    }

    @Override
    public void onItemSwiped(int position) {
        // Before creation any row can be removed. For a created order, rows after the departure
        // are removed, or any row when the track is editable, and the listener also hears of a
        // route change.
        if (orderMode == MenuTrackListView.TrackListMode.UNCREATED_ORDER) {
            items.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onItemsChanged();
                sendStopRemoveEvent();
            }
        } else if (orderMode == MenuTrackListView.TrackListMode.CREATED_ORDER && (position > 0 || isTrackEditable())) {
            items.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onItemsChanged();
                listener.onRouteChanged();
            }
        } else {
            // Skipped swipes return here, so no track change is logged.
            return;
        }
        Analytics.getInstance().logTrackChanged();
    }

    private void sendStopRemoveEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_stop_remove_from_track", bundle);
    }

    @Override
    public int getItemCount() {
        return (items != null ? items.size() : 0);
    }

    /**
     * onAddAddress comes from the last row's button, onItemsChanged follows every move or removal,
     * and onRouteChanged follows only removals from a created order.
     */
    public interface TrackAdapterListener {

        void onAddAddress();

        void onRouteChanged();

        void onItemsChanged();

    }

    public List<AddressBeforeCreating> getItems() {
        return items;
    }

    public void setItems(List<AddressBeforeCreating> items) {
        this.items = items;
    }

    public void setOrderMode(MenuTrackListView.TrackListMode orderMode) {
        this.orderMode = orderMode;
    }

    public void setListener(TrackAdapterListener listener) {
        this.listener = listener;
    }

    public void setDragHelper(MenuItemListener dragHelper) {
        this.dragHelper = dragHelper;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        private final CompoundSimpleTextView addressView;
        private final ImageButton actionButton;
        private final View rootView;
        private final View backgroundView;

        public TrackViewHolder(View itemView) {
            super(itemView);
            addressView = (CompoundSimpleTextView) itemView.findViewById(R.id.address_item);
            addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.TRACK_LIST);
            // The work mode is fixed when the row view is made, so a row created under one
            // orderMode keeps that work mode after setOrderMode.
            if (orderMode == MenuTrackListView.TrackListMode.CREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.OrderState.CREATED_ORDER);
            } else if (orderMode == MenuTrackListView.TrackListMode.UNCREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.OrderState.UNCREATED_ORDER);
            }
            actionButton = (ImageButton) itemView.findViewById(R.id.action_button);
            rootView = itemView.findViewById(R.id.root);
            backgroundView = itemView.findViewById(R.id.background);
        }

        void bind(final AddressBeforeCreating order, final int position) {
            // A null entry skips all binding, so the row keeps whatever it showed before.
            if (order != null) {
                bindAddress(order, position);
                updateActionButton(position);
                updateDragState(order, position);
                setupItemView(rootView, position);
                updateInteractable(position);
                addressView.onContentReady();
            }
        }

        private Drawable createSelectedBackground() {
            Drawable background = ResourcesCompat.getDrawable(TaxophoneApplication.instance().getResources(), R.drawable.track_address_selected_background, null);
            if (background != null) {
                // Drawable alpha runs from 0 to 255, so 30 is about 12 percent opacity. When the
                // resource can't be loaded this returns null, and onItemClear then leaves the
                // background as it is.
                background.setAlpha(30);
                return background;
            }
            return null;
        }

        private void setActionEnabled(boolean isEnabled) {
            actionButton.setEnabled(isEnabled);
            actionButton.setAlpha(isEnabled ? 1 : 0.4f);
        }

        private boolean isNotFirstPosition(int position) {
            return position > 0;
        }

        private View.OnClickListener createAddListener() {
            return v -> onAddClicked(v);
        }

        private View.OnClickListener createRemoveListener() {
            // The position is read at click time rather than captured at bind, so a row that moved
            // since its last bind removes its own entry.
            return v -> onRemoveClicked(getAdapterPosition(), v);
        }

        private void updateActionButton(int position) {
            boolean isCardPayment = OrderManager.getInstance().isPaymentByCard();
            boolean isCommentAvailable = OrderManager.getInstance().isCommentEnabled();
            if (orderMode == MenuTrackListView.TrackListMode.UNCREATED_ORDER) {
                setActionEnabled(true);
                actionButton.setVisibility(View.VISIBLE);
            } else if (orderMode == MenuTrackListView.TrackListMode.CREATED_ORDER) {
                // For a created order, the button is hidden on the last row when payment is not by
                // card, comments are on and that last entry is empty. It is also hidden when the
                // order isn't countable. Otherwise it is enabled only for removable rows, and on
                // the departure row it is invisible but keeps its space.
                if (!isCardPayment && isCommentAvailable &&
                        items != null && items.get(items.size() - 1).isEmpty() &&
                        position == items.size() - 1) {
                    actionButton.setVisibility(View.GONE);
                    setActionEnabled(false);
                    actionButton.setOnClickListener(null);
                } else if (!OrderManager.getInstance().isOrderCountable()) {
                    setActionEnabled(false);
                    actionButton.setVisibility(View.GONE);
                } else {
                    setActionEnabled(isRemovable(position));
                    actionButton.setVisibility(isNotFirstPosition(position) ? View.VISIBLE : View.INVISIBLE);
                }
            }

            // Click handling follows position in every mode: row 0 gets none, the last row adds an
            // address, and rows between remove themselves. With three rows: row 0 none, row 1
            // remove, row 2 add.
            if (position > 0) {
                if (position == items.size() - 1) actionButton.setOnClickListener(createAddListener());
                else actionButton.setOnClickListener(createRemoveListener());
            } else {
                actionButton.setOnClickListener(null);
            }
        }

        private void bindAddress(AddressBeforeCreating order, int position) {
            addressView.setInitialAddress(order);
            // A one-row list takes this branch, so its only row is the departure, not the arrival.
            if (position == 0) {
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
            } else if (position == items.size() - 1) {
                addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                actionButton.setImageResource(R.drawable.ic_remove_addr);
                // The add icon replaces the remove icon set just above, and the early return skips
                // the final line that would set the remove icon back.
                actionButton.setImageDrawable(BitmapUtils.createIcon(R.drawable.icon_add,
                        R.color.accent, R.color.accent_darken));
                return;
            } else {
                addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                // The stop index is the row position, so the first stop after the departure is 1.
                addressView.setStopIndex(position);
            }
            actionButton.setImageResource(R.drawable.ic_remove_addr);
        }

        private void updateInteractable(int position) {
            // Only a created order's departure row can be disabled, and only when the order can't
            // be repeated.
            if (position == 0 && orderMode == MenuTrackListView.TrackListMode.CREATED_ORDER) {
                if (!OrderManager.getInstance().canRepeatOrder()) {
                    addressView.markDisabled();
                } else {
                    addressView.setInteractable(true);
                }
            } else {
                addressView.setInteractable(true);
            }
        }

        private void updateDragState(AddressBeforeCreating order, int position) {
            boolean isCardPayment = OrderManager.getInstance().isPaymentByCard();
            boolean isCommentAvailable = OrderManager.getInstance().isCommentEnabled();
            if (orderMode == MenuTrackListView.TrackListMode.UNCREATED_ORDER) {
                addressView.getDraggableView().setEnabled(true);
                addressView.getDraggableView().setVisibility(View.VISIBLE);
            } else if (orderMode == MenuTrackListView.TrackListMode.CREATED_ORDER) {
                // For a created two-row route whose last entry is empty, with payment not by card,
                // comments on and an editable track, the handle on that empty last row is hidden.
                if (!isCardPayment && isCommentAvailable &&
                        items != null && items.get(items.size() - 1).isEmpty() &&
                        position == items.size() - 1 &&
                        isTrackEditable() && items.size() == 2) {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                } else if (position == 0) {
                    // The departure handle shows only when the list has more than one row and the
                    // last entry is filled, and then only if the track is editable. A one-row list
                    // hides it.
                    if ((items == null || items.size() != 1) && items != null && !items.get(items.size() - 1).isEmpty()) {
                        addressView.getDraggableView().setEnabled(isTrackEditable());
                        addressView.getDraggableView().setVisibility(isTrackEditable() ? View.VISIBLE : View.GONE);
                    } else {
                        addressView.getDraggableView().setEnabled(false);
                        addressView.getDraggableView().setVisibility(View.GONE);
                    }
                } else {
                    // Other rows get a handle only while the last entry is filled.
                    if (items != null && !items.get(items.size() - 1).isEmpty()) {
                        addressView.getDraggableView().setEnabled(true);
                        addressView.getDraggableView().setVisibility(View.VISIBLE);
                    } else {
                        addressView.getDraggableView().setEnabled(false);
                        addressView.getDraggableView().setVisibility(View.GONE);
                    }
                }
            }

            addressView.getDraggableView().setOnTouchListener((v, event) -> onDragTouch(v, event));
        }

        private void onAddClicked(View view) {
            if (listener != null) {
                listener.onAddAddress();
            }
        }

        private void onRemoveClicked(int position, View view) {
            // position is the row's current one, read at the click. The full refresh rebinds every
            // row, so later rows get their new positions, types and stop indexes.
            items.remove(position);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onItemsChanged();
                if (orderMode == MenuTrackListView.TrackListMode.CREATED_ORDER) {
                    listener.onRouteChanged();
                }
            }
            sendStopRemoveEvent();
            Analytics.getInstance().logTrackChanged();
        }

        private boolean onDragTouch(View v, MotionEvent event) {
            // The drag starts on finger down, and returning false lets the view keep handling the
            // rest of the gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragHelper.startDrag(this);
            }
            return false;
        }

        @Override
        public void onItemSelected() {
            backgroundView.setBackgroundColor(Color.TRANSPARENT);
            // Clears the row background. After 250 ms, on the calling thread's looper, it rebinds
            // all rows so row types, stop numbers and buttons match the new order.
            new Handler().postDelayed(() -> notifyDataSetChanged(), 250);
        }

        @Override
        public void onItemClear() {
            if (backgroundDrawable == null) {
                backgroundDrawable = createSelectedBackground();
            }
            if (backgroundDrawable != null) {
                backgroundView.setBackground(backgroundDrawable);
            }
        }

        private boolean isRemovable(int position) {
            // A row is removable only when the list exists, the position is in range, it is not
            // the departure row, and its entry is non-null and not empty.
            if (items == null) {
                return false;
            } else if (position < 0 || position >= items.size()) {
                return false;
            }
            AddressBeforeCreating order = items.get(position);
            return position > 0 && order != null && !order.isEmpty();
        }
    }
}
