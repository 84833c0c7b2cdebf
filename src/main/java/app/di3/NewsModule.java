package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import app.news.NewsListView;
import app.news.NewsPresenter;
import app.news.NewsScreenView;

import ru.zenrenix.taxophone.ui.news.NewsListWrapperView;

/**
 * Hands the news screen a new presenter and a new list view, both made on the screen's context.
 */
@Module
public class NewsModule {
    private final Context context;

    public NewsModule(Context context) {
        this.context = context;
    }

    @Provides
    public NewsScreenView providePresenter() {
        return new NewsPresenter(context);
    }

    @Provides
    public NewsListView provideView() {
        return new NewsListWrapperView(context);
    }
}
