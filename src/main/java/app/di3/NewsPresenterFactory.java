package app.di3;

import app.news.NewsScreenView;

/**
 * Provide factory for NewsModule's presenter: every call asks the module for a new one.
 */
public final class NewsPresenterFactory {
    private NewsPresenterFactory() {
    }

    public static NewsScreenView create(NewsModule module) {
        return module.providePresenter();
    }
}
