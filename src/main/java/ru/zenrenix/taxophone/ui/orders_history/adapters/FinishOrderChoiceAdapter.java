/*
 * Shows a list of tappable choices, each with an optional icon and a title taken either from a
 * string resource or from a plain string. Each row is inflated from list_item_choice and filled in
 * by ChoiceViewHolder.bind, which colours the title and tints the icon by the item's selected
 * flag. The adapter's context is filled by the application component in the constructor and is
 * read on every bind. With multiSelect set, every row but the last gets a right margin.
 */
package ru.zenrenix.taxophone.ui.orders_history.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * The choice row of a past order's feedback: what was good or bad about the trip, one tap each.
 * With multi-select on (a middling rating) the items keep a gap between them.
 */
public class FinishOrderChoiceAdapter extends BaseRecyclerAdapter<FinishOrderChoiceAdapter.ChoiceViewHolder> {
    /**
     * Null until setItems, and then the adapter reports zero rows and binds nothing. setItems
     * keeps the caller's list itself, so later changes to that list show up on the next bind.
     */
    private List<ChoiceItem> items;
    private boolean multiSelect;

    /**
     * Injected in the constructor (OrdersHistoryContextBinder).
     */
    public Context context;

    /**
     * The injection fills context, which bind reads for colours and for the margin dimension, so
     * rows must not be bound before it is set.
     */
    public FinishOrderChoiceAdapter() {
        TaxophoneApplication.getApplication()
                .getAppComponent()
                .injectOrdersHistoryFinishOrderChoiceAdapter(this);
    }

    public List<ChoiceItem> getItems() {
        return items;
    }

    public void setItems(List<ChoiceItem> items) {
        this.items = items;
    }

    /**
     * A plain setter despite its name; the margins change only when rows are bound again.
     */
    public void isMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_choice, parent, false);
        return new ChoiceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ChoiceViewHolder holder, int position) {
        if (items != null) {
            holder.bind(items.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public static class ChoiceItem {
        /**
         * A title of -1 means the item carries titleStr instead of a string resource.
         */
        private static final int NO_RES = -1;
        private final int icon;
        private final int title;
        private final String titleStr;
        private boolean selected;

        public ChoiceItem(int icon, int title) {
            this.icon = icon;
            this.title = title;
            this.titleStr = null;
        }

        public ChoiceItem(int icon, String titleStr) {
            this.icon = icon;
            this.title = NO_RES;
            this.titleStr = titleStr;
        }

        public int getTitle() {
            return title;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final ImageView iconView;
        private final TextView titleView;

        ChoiceViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.root);
            iconView = view.findViewById(R.id.icon);
            titleView = view.findViewById(R.id.choice);
        }

        void bind(ChoiceItem item, int position) {
            // Example: new ChoiceItem(icon, "Clean car") stores -1 as title, so the plain string
            // is shown.
            if (item.title != ChoiceItem.NO_RES) {
                titleView.setText(item.title);
            } else {
                titleView.setText(item.titleStr);
            }
            // One colour resource serves both the text and the icon tint: a selected item uses
            // accent, and any other item uses the choice icon colour.
            int color = item.selected ? R.color.accent : R.color.finish_order_choice_icon_color;
            titleView.setTextColor(ContextCompat.getColor(context, color));
            // An icon of 0 leaves the image view as it was.
            if (item.icon != 0) {
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(item.icon, color));
            }
            setupItemView(rootView, position);

            // The cast needs the parent to give its rows margin layout params.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            // Example: with multiSelect and three items, positions 0 and 1 get the normal margin
            // and position 2 gets none. Without multiSelect every row gets 0, which also resets
            // recycled rows.
            boolean gap = multiSelect && position < getItemCount() - 1;
            params.rightMargin = gap ? (int) context.getResources().getDimension(R.dimen.normal_margin) : 0;
            rootView.setLayoutParams(params);
        }
    }
}
