package menu;

/**
 * A row MenuSwipeCallback can drag or swipe: told when it is picked up and when it is let go.
 */
public interface ItemTouchViewHolder {
    void onItemSelected();

    void onItemClear();
}
