/*
 * The constructor has the application graph fill the provider fields, so they are set before any
 * other method runs. start and every tab change call refresh, which fetches the selected tab's
 * items on the io scheduler and hands them back on the main thread. setData drops a result whose
 * tab is no longer selected; otherwise it swaps the list and redraws. The refresh, mark-read and
 * delete requests all go into one CompositeDisposable, which detachView clears, so none of their
 * results reach a detached view.
 */
package app.news;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

import logging.ErrorReporter;

import analytics.Analytics;

import guides.GuidesProvider;

import location.LocationProvider;

import mvp.BackCallback;

import news.NewsProvider;

import push.PushHelper;

import vtm.VtmGroupProvider;

import app.order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import ru.zenrenix.taxophone.ui.news.NewsListWrapperView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The news screen: two tabs, news and discounts, each loaded from the server. A tap on an item
 * opens it, and an unread one is marked read; in edit mode a tap asks to delete the item instead.
 */
public class NewsPresenter implements NewsScreenView {
    private final Context context;
    /**
     * Cleared on detach, which disposes every pending request together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    Analytics analytics;
    NewsProvider zfProvider;
    LocationProvider egProvider;
    ErrorReporter errorReporter;
    GuidesProvider mgProvider;
    OrderManager orderManager;
    PushHelper pushHelper;
    VtmGroupProvider vtmGroupProvider;

    private NewsListView view;
    private NewsTab tab = NewsTab.DEFAULT;
    private NewsListWrapperView.ViewMode mode = NewsListWrapperView.ViewMode.LIST;
    /**
     * Replaced as a whole on each load; only onRead swaps single items. Clicks index into it by
     * position.
     */
    private List<SelectableNewsItem> items = new ArrayList<>();

    public NewsPresenter(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getAppComponent().injectNewsPresenter(this);
    }

    @Override
    public void attachView(NewsListView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        disposables.clear();
        view = null;
    }

    @Override
    public void start() {
        refresh();
    }

    public String getTitle() {
        return context.getString(R.string.news_title);
    }

    public void setTopBar(TopBarView topBar, BackCallback backCallback) {
        view.showTopBar(topBar, backCallback, getTitle(), true);
    }

    /**
     * 1 is the discounts tab; any other index the news tab.
     */
    public void setSelectedTab(int selectedTab) {
        setTab(selectedTab == 1 ? NewsTab.DISCOUNTS : NewsTab.DEFAULT);
    }

    public void setTab(NewsTab tab) {
        this.tab = tab;
        // The ordinal is used as the view's tab index, and setSelectedTab maps index 1 to
        // DISCOUNTS, so NewsTab's order must match the tabs on screen.
        view.setSelectedTab(tab.ordinal());
        refresh();
    }

    public void setEditMode(boolean edit) {
        mode = edit ? NewsListWrapperView.ViewMode.EDIT : NewsListWrapperView.ViewMode.LIST;
        // The same list goes in as old and new, so only the mode changes, not the content.
        view.showNews(items, items, mode, this::onItemClick, tab);
    }

    public void refresh() {
        // The tab is captured now: if the user switches tabs before the response arrives, the
        // result carries this old tab and setData discards it.
        NewsTab loading = tab;
        showProgress();
        disposables.add(zfProvider.fetchNews(loading)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> onLoaded(loading, loaded), error -> {
                    errorReporter.reportError(error);
                    // The list stays as it was; this only ends refreshing, which shows the empty
                    // text if nothing had loaded before.
                    showError();
                }));
    }

    private void onLoaded(NewsTab loadedTab, List<NewsItem> loaded) {
        List<SelectableNewsItem> loadedItems = new ArrayList<>();
        for (NewsItem item : loaded) {
            // Each loaded item starts unselected, with the last two fields null.
            loadedItems.add(new SelectableNewsItem(item.getId(), item.getTitle(), item.getBody(), item.getDate(), item.getLink(),
                    item.isRead(), item.getImageUrl(), false, null, null));
        }
        setData(new Data(loadedTab, loadedItems));
    }

    private Unit onItemClick(Integer position) {
        SelectableNewsItem item = items.get(position);
        // In edit mode deletion waits for the view's confirmation; in list mode only an unread
        // item starts a server call.
        if (mode == NewsListWrapperView.ViewMode.EDIT) {
            view.showConfirmation(true, () -> {
                delete(item);
                return Unit.INSTANCE;
            });
        } else if (!item.isRead()) {
            disposables.add(zfProvider.markRead(item.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> onRead(item), errorReporter::reportError));
        }
        // Returns Unit because this method is handed to the view as a function through
        // this::onItemClick.
        return Unit.INSTANCE;
    }

    private void onRead(SelectableNewsItem item) {
        // The item is looked up again because a reload may have replaced the list while the
        // request was pending; if it is gone or the view is detached, nothing changes.
        int position = items.indexOf(item);
        if (view == null || position < 0) {
            return;
        }
        // Copies every field except read, which becomes true.
        items.set(position, new SelectableNewsItem(item.getId(), item.getTitle(), item.getBody(), item.getDate(),
                item.getLink(), true, item.getImageUrl(), item.isSelected(), null, null));
        view.setUnread(false, item.getId());
    }

    private void delete(SelectableNewsItem item) {
        disposables.add(zfProvider.delete(item.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refresh, errorReporter::reportError));
    }

    /**
     * Shows a tab's loaded items; a load for a tab no longer selected is dropped.
     */
    @Override
    public void setData(Data data) {
        if (view == null || data.tab != tab) {
            return;
        }
        // The previous list goes to the view together with the new one, so the view can compare
        // them.
        List<SelectableNewsItem> old = items;
        items = data.items;
        view.showNews(old, items, mode, this::onItemClick, tab);
        setRefreshing(false);
    }

    @Override
    public void showProgress() {
        setRefreshing(true);
    }

    @Override
    public void showError() {
        setRefreshing(false);
    }

    @Override
    public void showEmptyState() {
        if (view != null) {
            view.setEmptyVisible(true);
        }
    }

    /**
     * The list has no spinner: while loading the empty text is hidden, after it shows if nothing came.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        if (view == null) {
            return;
        }
        // For a tab with no items, showProgress first hides the empty text, then the empty result
        // calls setRefreshing(false) and the text shows; a list with items keeps it hidden.
        if (!refreshing && items.isEmpty()) {
            showEmptyState();
        } else {
            view.setEmptyVisible(false);
        }
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        // Only hiding is handled; true leaves the top bar as it is.
        if (!visible) {
            view.hideTopBar();
        }
    }

    @Override
    public OrderManager getNewsFilter() {
        // Returns the shared OrderManager instance, not the injected orderManager field.
        return OrderManager.getInstance();
    }

    /**
     * One tab's loaded items.
     */
    public static final class Data {
        /**
         * The tab the items were requested for; setData compares it with the selected tab.
         */
        final NewsTab tab;
        final List<SelectableNewsItem> items;

        Data(NewsTab tab, List<SelectableNewsItem> items) {
            this.tab = tab;
            this.items = items;
        }
    }
}
