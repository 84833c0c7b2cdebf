package app.di3;

import news.NewsProvider;

import dagger.Module;
import dagger.Provides;

/**
 * Hands the application component the one NewsProvider it was built with.
 */
@Module
public class FeedRepositoryModule {
    private final NewsProvider newsProvider;

    public FeedRepositoryModule(NewsProvider newsProvider) {
        this.newsProvider = newsProvider;
    }

    @Provides
    NewsProvider provideNewsProvider() {
        return newsProvider;
    }
}
