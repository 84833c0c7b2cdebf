package app.di3;

import app.news.NewsListView;

/**
 * Provide factory for NewsModule's list view: every call asks the module for a new one.
 */
public final class NewsViewFactory {
    private NewsViewFactory() {
    }

    public static NewsListView create(NewsModule module) {
        return module.provideView();
    }
}
