/*
 * Receives row moves and swipes from MenuSwipeCallback, as adapter positions.
 */
package menu;

public interface ItemTouchListener {
    void onItemMoved(int fromPosition, int toPosition);

    void onItemSwiped(int position);
}
