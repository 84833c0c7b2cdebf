/*
 * Static helpers that write the screen view and the list view straight into a NewsActivity's
 * fields from outside its own package.
 */
package app.news;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public final class NewsActivityAccessor {
    public static void setScreenView(NewsActivity activity, NewsScreenView view) {
        activity.screenView = view;
    }

    public static void setListView(NewsActivity activity, NewsListView view) {
        activity.listView = view;
    }
}
