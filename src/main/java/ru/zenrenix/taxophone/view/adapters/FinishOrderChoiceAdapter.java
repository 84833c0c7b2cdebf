/*
 * Shows choice items, each an icon and a title, and marks selected ones with the accent colour on
 * both text and icon. setItems stores the list and recalculates the gap placed to the right of
 * items, and bind applies that gap to every item except the last when rightMarginEnabled is on.
 * ChoiceViewHolder is an inner class, so it reads the adapter's context, items and margin fields
 * directly.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import app.util.DisplayUtils;

public class FinishOrderChoiceAdapter extends BaseRecyclerAdapter<FinishOrderChoiceAdapter.ChoiceViewHolder> {
    /**
     * Pixel gap to the right of each item; it starts at 0 and changes only for lists of four or
     * eight items.
     */
    private int itemRightMargin;
    private List<ChoiceItem> items;
    private boolean rightMarginEnabled;

    /**
     * Not assigned in this class: the constructor asks the application component to inject this
     * adapter, and updateItemMargins and bind both need it.
     */
    Context context;

    public FinishOrderChoiceAdapter() {
        injectDependencies();
    }

    @Override
    public void onBindViewHolder(ChoiceViewHolder holder, int i) {
        if (items != null) {
            holder.bind(items.get(i), i);
        }
    }

    private void updateItemMargins() {
        int totalMargins = (int) context.getResources().getDimension(R.dimen.small_margin) * 2;

        int screenWidth = DisplayUtils.getScreenWidth() - totalMargins;

        int itemWidth = (int) context.getResources().getDimension(R.dimen.answer_item_width);

        int defaultRightMargin = (int) context.getResources().getDimension(R.dimen.normal_margin);

        // Four items share the width left after two small margins. Example: a 1080 px screen, 16
        // px small margin and 200 px items give (1048 - 800) / 3 = 82 px between items. Eight
        // items use normal_margin, and other counts keep the previous value.
        if (items != null && items.size() == 4) {
            itemRightMargin = ((screenWidth - (itemWidth * 4)) / 3);
        } else if (items != null && items.size() == 8) {
            itemRightMargin = defaultRightMargin;
        }
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final int layout = R.layout.list_item_choice;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ChoiceViewHolder(v);
    }

    public List<ChoiceItem> getItems() {
        return items;
    }

    public void setItems(List<ChoiceItem> items) {
        this.items = items;
        updateItemMargins();
    }

    public void setRightMarginEnabled(boolean enabled) {
        this.rightMarginEnabled = enabled;
    }

    @Override
    public int getItemCount() {
        return (items != null ? items.size() : 0);
    }

    private void injectDependencies() {
        TaxophoneApplication.getApplication()
                .getAppComponent()
                .injectFinishOrderChoiceAdapter(this);
    }

    @Keep
    public static class ChoiceItem {
        public final static int NO_RES = -1;
        /**
         * String resource id, or NO_RES when the item was built with a literal title.
         */
        private final int title;

        private final int icon;
        private final String titleStr;
        private boolean selected;

        public ChoiceItem(int icon, int title) {
            this.icon = icon;
            this.title = title;
            titleStr = null;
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
        private final ImageView iconView;
        private final TextView titleView;
        private final LinearLayout rootView;

        public ChoiceViewHolder(View view) {
            super(view);

            rootView = view.findViewById(R.id.root);
            iconView = view.findViewById(R.id.icon);
            titleView = view.findViewById(R.id.choice);
        }

        void bind(ChoiceItem item, int position) {
            // A resource title takes priority; the literal title is used only when title is
            // NO_RES, and a null literal leaves the text untouched.
            if (item.title != ChoiceItem.NO_RES) {
                titleView.setText(item.title);
            } else if (item.titleStr != null) {
                // Matches a backslash followed by n written literally in the string and turns each
                // into the system line separator; if that property is null, the title is not set.
                if (item.titleStr.contains("\\n")) {
                    String separator = System.getProperty("line.separator");
                    if (separator != null) {
                        titleView.setText(item.titleStr.replace("\\n", separator));
                    }
                } else {
                    titleView.setText(item.titleStr);
                }
            }

            titleView.setTextColor(ContextCompat.getColor(context, getItemColor(item)));
            Drawable drawable = BitmapUtils.getTintedDrawable(item.icon, getItemColor(item));
            iconView.setImageDrawable(drawable);
            setupItemView(rootView, position);

            if (items != null) {
                // The margin is set or cleared on every bind because recycled views keep the
                // layout params of the item they showed before.
                if (position < items.size() - 1 && rightMarginEnabled) {
                    applyRightMargin(rootView);
                } else {
                    clearRightMargin(rootView);
                }
            }
        }

        private int getItemColor(ChoiceItem item) {
            return item.selected ? R.color.accent : R.color.finish_order_choice_icon_color;
        }

        private void clearRightMargin(View v) {
            if (v != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                params.rightMargin = 0;
                v.setLayoutParams(params);
            }
        }

        private void applyRightMargin(View v) {
            // A zero or negative gap, as when four items are wider than the screen, leaves the
            // layout params as they are.
            if (v != null && itemRightMargin > 0) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                params.rightMargin = itemRightMargin;
                v.setLayoutParams(params);
            }
        }
    }
}
