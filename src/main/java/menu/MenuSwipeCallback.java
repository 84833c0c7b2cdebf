/*
 * ItemTouchHelper callback for a track list. Rows can always be dragged up and down, and whether a
 * row may be swiped to either side depends on the list mode and on the current OrderManager state.
 * Moves and swipes go to the ItemTouchListener as adapter positions. Long-press drag is off, so a
 * drag starts only when code asks the helper for one. Selection and clearing are relayed to the
 * row's ItemTouchViewHolder, and a row being swiped fades out as it moves sideways.
 */
package menu;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.view.adapters.TrackAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView.TrackListMode;

import app.order.OrderManager;

import app.address3.AddressBeforeCreating;

public class MenuSwipeCallback extends ItemTouchHelper.Callback {

  private final ItemTouchListener listener;
  /**
   * Defaults to UNCREATED_ORDER, where every row is swipeable, until setOrderState changes it.
   */
  private TrackListMode orderState = TrackListMode.UNCREATED_ORDER;

  public MenuSwipeCallback(ItemTouchListener listener) {
    this.listener = listener;
  }

  private boolean isSwipeEnabled() {
    return OrderManager.getInstance().canRepeatOrder();
  }

  /**
   * In CREATED_ORDER mode, row 0 is never swipeable, and no row is when the order cannot be
   * repeated. When card payment is off and comments are enabled, the last row of a TrackAdapter's
   * list is also locked. Every other mode allows swiping.
   */
  private boolean isSwipeable(int position) {
    if (orderState == TrackListMode.UNCREATED_ORDER) return true;
    if (orderState == TrackListMode.CREATED_ORDER) {
      if (position == 0) return false;
      if (!isSwipeEnabled()) return false;
      boolean isPaymentByCard = OrderManager.getInstance().isPaymentByCard();
      boolean isCommentAvailable = OrderManager.getInstance().isCommentEnabled();
      if (isPaymentByCard || !isCommentAvailable) return true;
      if (listener instanceof TrackAdapter) {
        List<AddressBeforeCreating> list = ((TrackAdapter) listener).getItems();
        // Example: with 4 items, position 3 is locked and positions 1 and 2 swipe. A null or empty
        // list locks nothing.
        return list == null || list.isEmpty() || position != list.size() - 1;
      }
      return true;
    }
    return true;
  }

  private int getSwipeFlags(int position) {
    // start | end
    return isSwipeable(position) ? 48 : 0;
  }

  @Override
  public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, int swipeDir) {
    // Only a non-idle state marks the row as selected. The idle state (0) reaches the base class
    // without that call.
    if (swipeDir != 0) {
      ((ItemTouchViewHolder) viewHolder).onItemSelected();
    }
    super.onSelectedChanged(viewHolder, swipeDir);
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
    // The position is forwarded unchanged, even NO_POSITION (-1) if the row has already left the
    // adapter.
    listener.onItemSwiped(viewHolder.getAdapterPosition());
  }

  public void setOrderState(TrackListMode state) {
    orderState = state;
  }

  @Override
  public boolean onMove(RecyclerView recyclerView,
      RecyclerView.ViewHolder source,
      RecyclerView.ViewHolder destination) {
    listener.onItemMoved(source.getAdapterPosition(), destination.getAdapterPosition());
    // Returning true tells the helper the move was accepted, whatever the listener did with it.
    return true;
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // The base class resets the row first, and only then does the holder's onItemClear run.
    super.clearView(recyclerView, viewHolder);
    ((ItemTouchViewHolder) viewHolder).onItemClear();
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    int dragFlags = 3; // up | down
    // Swipe flags are worked out again for each row every time the helper asks, so they follow
    // changes in order state.
    return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, getSwipeFlags(viewHolder.getAdapterPosition()));
  }

  @Override
  public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
      int actionState, boolean isCurrentlyActive) {

    // swipe state: fade the row out while it is dragged sideways
    if (actionState == 1) {

      // Action state 1 is a swipe. Alpha falls linearly with the offset: on a 400 px row, a dX of
      // -100 gives 1 - 100/400 = 0.75, and a full-width swipe gives 0.
      float width = viewHolder.itemView.getWidth();
      float alpha = 1.0f - Math.abs(dX) / width;
      viewHolder.itemView.setAlpha(alpha);
      viewHolder.itemView.setTranslationX(dX);
    } else {
      // Drags and other states keep the default drawing.
      super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
  }

  @Override
  public boolean isLongPressDragEnabled() {
    // With this off, a long press never starts a drag.
    return false;
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    // Swiping is on for the whole list, and per-row limits come from getMovementFlags.
    return true;
  }
}
