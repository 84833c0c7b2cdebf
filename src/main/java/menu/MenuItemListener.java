/*
 * Callback through which a row asks for its view holder to start being dragged.
 */
package menu;

import androidx.recyclerview.widget.RecyclerView;

public interface MenuItemListener {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
