/*
 * Builds a row of equally wide text tabs from the titles array. setTabTitles only stores the
 * titles, and onContentReady removes every tab view and recreates them all, marking the one at
 * selectedTab. A tap stores its index, rebuilds the row and then calls the listener, so the new
 * selection is already drawn when the listener runs.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/**
 * Tabs side by side, one of them selected: a tap selects the tab and tells the listener its index.
 */
public class CustomTabLayout extends LinearLayout {

    public interface TabListener {
        void onTabSelected(int index);
    }

    private TabListener listener;
    private String[] titles = new String[0];
    private int selectedTab;

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(TabListener listener) {
        this.listener = listener;
    }

    public void setTabTitles(String[] titles) {
        this.titles = titles;
    }

    /**
     * Draws the tabs, the selected one marked.
     */
    public void onContentReady() {
        removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.small_margin);
        // An empty titles array leaves the layout empty. selectedTab starts at 0, so the first tab
        // is selected until a tap.
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setSelected(i == selectedTab);
            tab.setBackgroundResource(R.drawable.history_filter_background);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(v -> {
                selectedTab = index;
                onContentReady();
                if (listener != null) {
                    listener.onTabSelected(index);
                }
            });
            // A width of 0 with weight 1 splits the row evenly; for example, three tabs each get a
            // third of the width.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
