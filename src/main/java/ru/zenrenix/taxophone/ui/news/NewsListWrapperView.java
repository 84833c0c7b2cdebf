/*
 * Inflates the news layout with two fixed tabs, an edit switch, an empty-state text and a
 * RecyclerView, and lets the news presenter fill it through NewsListView. Each showNews call
 * replaces the adapter's items and tap callback wholesale. Unread marks set later are kept per
 * item id in a map that overrides the item's own read flag. Tab selections made from code are
 * muted by a flag, so only user taps reach the tab listener. The view also keeps the confirmation
 * dialog and the top bar it is handed, so it can later dismiss or hide them.
 */
package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.news.NewsListView;
import app.news.NewsTab;

import callbacks.Callback0;
import callbacks.Callback1;

import kotlin.Unit;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The news list under its two tabs. A tap on an item goes to the presenter's item callback; the tab
 * and edit switches go to the listeners the screen sets.
 */
public class NewsListWrapperView extends LinearLayout implements NewsListView {

    /**
     * LIST opens the tapped item; EDIT deletes it.
     */
    public enum ViewMode {
        /**
         * Only EDIT is tested in this view: it selects the edit switch and gives it the done
         * label.
         */
        LIST,
        EDIT
    }

    private final TabLayout tabs;
    private final RecyclerView list;
    private final TextView emptyView;
    private final TextView editButton;
    /**
     * Created once and set on the list in the constructor; showNews swaps its contents rather than
     * the adapter.
     */
    private final ItemsAdapter adapter = new ItemsAdapter();
    private TopBarView topBar;
    /**
     * Kept so dismissDialog can close the latest confirmation; a new showConfirmation replaces it
     * without dismissing the old one.
     */
    private AlertDialog dialog;
    /**
     * True until the first showNews, so isLoading reports loading before any data has arrived.
     */
    private boolean loading = true;
    /**
     * Set only during setSelectedTab, so a tab change made from code is not passed to the
     * listener.
     */
    private boolean selectingTab;

    public NewsListWrapperView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_news_list, this, true);
        tabs = findViewById(R.id.news_tabs);
        list = findViewById(R.id.news_list);
        emptyView = findViewById(R.id.news_empty);
        editButton = findViewById(R.id.news_edit);
        tabs.addTab(tabs.newTab().setText(R.string.news_tab_news));
        tabs.addTab(tabs.newTab().setText(R.string.news_tab_discounts));
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
    }

    public void setTabListener(Callback1<Integer, Unit> listener) {
        // Listeners are added, not replaced, so calling this twice reports each tap twice.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!selectingTab) {
                    // Reports the zero-based tab position: 0 for news and 1 for discounts, in the
                    // order the constructor adds them.
                    listener.invoke(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Gets whether edit mode is to be on after a tap of the edit switch.
     */
    public void setEditListener(Callback1<Boolean, Unit> listener) {
        // The switch's selected state changes only in showNews, so it flips once the presenter
        // answers; a tap while it is off reports true.
        editButton.setOnClickListener(v -> listener.invoke(!editButton.isSelected()));
    }

    @Override
    public void showNews(List<? extends NewsItem> oldItems, List<? extends NewsItem> newItems, ViewMode mode,
                         Callback1<? super Integer, Unit> editCallback, NewsTab tab) {
        loading = false;
        // The switch mirrors the mode, and EDIT also switches the label to done.
        editButton.setSelected(mode == ViewMode.EDIT);
        editButton.setText(mode == ViewMode.EDIT ? R.string.news_edit_done : R.string.news_edit);
        // The list is copied, so later changes to the passed list do not reach the adapter; the
        // whole list is then redrawn.
        adapter.items = new ArrayList<>(newItems);
        // Every item tap goes to this single callback with its position, in either mode.
        adapter.callback = editCallback;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setEmptyVisible(boolean visible) {
        emptyView.setVisibility(visible ? VISIBLE : GONE);
        // The list and the empty text are shown one at a time, never together.
        list.setVisibility(visible ? GONE : VISIBLE);
    }

    @Override
    public boolean isEmpty() {
        // Reads the last list passed to showNews, which is empty before the first call.
        return adapter.items.isEmpty();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setSelectedTab(int selectedTab) {
        // The flag is set around the call so that onTabSelected skips the listener for this
        // change.
        selectingTab = true;
        tabs.selectTab(tabs.getTabAt(selectedTab));
        selectingTab = false;
    }

    @Override
    public void setUnread(boolean unread, long index) {
        // index is matched against item ids, not list positions. A mark is stored only when an
        // item with that id is on the list, and each matching row is redrawn.
        for (int i = 0; i < adapter.items.size(); i++) {
            if (adapter.items.get(i).getId() == index) {
                adapter.unread.put(index, unread);
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Asks to confirm deleting; the callback runs on yes.
     */
    @Override
    public void showConfirmation(boolean delete, Callback0<Unit> callback) {
        // Stored so dismissDialog can close it; answering no closes the dialog without calling
        // back.
        dialog = new AlertDialog.Builder(getContext())
                .setMessage(R.string.news_delete_confirmation)
                .setPositiveButton(R.string.app_yes, (d, which) -> callback.invoke())
                .setNegativeButton(R.string.app_no, null)
                .show();
    }

    @Override
    public void dismissDialog(Callback0<Unit> callback) {
        // The callback runs whether or not a dialog was open.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        callback.invoke();
    }

    @Override
    public void showTopBar(TopBarView view, BackCallback backCallback, String title, boolean center) {
        // Kept so hideTopBar can hide it later.
        topBar = view;
        view.setVisibility(VISIBLE);
        view.setTitle(title);
        view.setClickListener(v -> backCallback.call());
    }

    @Override
    public void hideTopBar() {
        // Nothing happens if showTopBar never ran.
        if (topBar != null) {
            topBar.setVisibility(GONE);
        }
    }

    /**
     * Holds the shown items, the per-id unread overrides and the tap callback, and the outer view
     * writes these fields directly.
     */
    private static final class ItemsAdapter extends RecyclerView.Adapter<ItemHolder> {
        List<NewsItem> items = new ArrayList<>();
        /**
         * This map survives showNews calls, so a mark set for an id stays after the list is
         * replaced.
         */
        final Map<Long, Boolean> unread = new HashMap<>();
        Callback1<? super Integer, Unit> callback;

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news_actions, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            NewsItem item = items.get(position);
            Boolean marked = unread.get(item.getId());
            holder.title.setText(item.getTitle());
            // A null date leaves the text empty; any other date is shown in the default locale's
            // short date style.
            holder.date.setText(item.getDate() != null ? DateFormat.getDateInstance(DateFormat.SHORT).format(item.getDate()) : null);
            // An override from setUnread wins: true shows the marker and false hides it. Without
            // one, the item's own flag decides, so an unread item with no override shows the
            // marker.
            holder.unread.setVisibility(marked != null ? (marked ? View.VISIBLE : View.GONE) : item.isRead() ? View.GONE : View.VISIBLE);
            // getAdapterPosition gives the position at tap time rather than at bind time, and
            // returns -1 (NO_POSITION) when the holder has no position.
            holder.itemView.setOnClickListener(v -> callback.invoke(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Finds the three parts of the item layout once per holder, so binding does no view lookups.
     */
    private static final class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final View unread;

        ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.news_item_title);
            date = itemView.findViewById(R.id.news_item_date);
            unread = itemView.findViewById(R.id.news_item_unread);
        }
    }
}
