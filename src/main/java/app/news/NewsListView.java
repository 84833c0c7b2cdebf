/*
 * Contract for the news list: callers hand it the old and new item lists with a display mode, an
 * edit callback taking an Integer, and the tab. It also exposes empty and loading state, read
 * marks by a long index, the selected tab, confirmation dialogs and a top bar that can be shown
 * and hidden.
 */
package app.news;

import callbacks.Callback0;
import callbacks.Callback1;

import mvp.BackCallback;

import java.util.List;

import kotlin.Unit;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import ru.zenrenix.taxophone.ui.news.NewsListWrapperView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface NewsListView {
    void showNews(List<? extends NewsItem> oldItems, List<? extends NewsItem> newItems, NewsListWrapperView.ViewMode mode, Callback1<? super Integer, Unit> editCallback, NewsTab tab);

    void setEmptyVisible(boolean visible);

    boolean isEmpty();

    boolean isLoading();

    void setSelectedTab(int selectedTab);

    void setUnread(boolean unread, long index);

    void showConfirmation(boolean delete, Callback0<Unit> callback);

    void dismissDialog(Callback0<Unit> callback);

    void showTopBar(TopBarView view, BackCallback backCallback, String title, boolean center);

    void hideTopBar();
}
