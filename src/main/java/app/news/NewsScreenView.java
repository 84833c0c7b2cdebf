/*
 * Contract for the news screen, an MvpView whose child view is a NewsListView: it covers progress,
 * error and empty states, refresh, the toolbar, tab selection and binding presenter Data.
 */
package app.news;

import mvp.MvpView;

import app.order.OrderManager;

public interface NewsScreenView extends MvpView<NewsListView> {
    String getTitle();

    void showProgress();

    void showError();

    void showEmptyState();

    void setData(NewsPresenter.Data data);

    void refresh();

    void setRefreshing(boolean refreshing);

    void setToolbarVisible(boolean visible);

    void setTab(NewsTab tab);

    void setSelectedTab(int selectedTab);

    /**
     * Returns an OrderManager, whatever the method name suggests.
     */
    OrderManager getNewsFilter();
}
