/*
 * Builds the injector for the news activity. The builder takes one required module, and inject
 * passes what the module's factories create to the activity through NewsActivityAccessor.
 */
package app.di2;

import app.di3.NewsModule;
import app.di3.NewsPresenterFactory;
import app.di3.NewsViewFactory;

import app.news.NewsActivityAccessor;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public final class NewsActivityComponent {

  public static NewsActivityComponentBuilder builder() {
    return new NewsActivityComponentBuilder();
  }

  public static final class NewsActivityComponentBuilder {
    private NewsModule module;

    private NewsActivityComponentBuilder() {
    }

    public NewsActivityComponentBuilder setModule(NewsModule module) {
      // A null module throws a NullPointerException here.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public NewsActivityInjector build() {
      // Throws an IllegalStateException when no module was set.
      Preconditions.checkBuilderRequirement(module, NewsModule.class);
      return new NewsActivityComponentImpl(module);
    }
  }

  private static final class NewsActivityComponentImpl
      implements NewsActivityInjector {
    private final NewsModule module;

    private final NewsActivityComponentImpl self = this;

    private NewsActivityComponentImpl(NewsModule moduleParam) {
      this.module = moduleParam;
    }

    /**
     * The presenter factory's result goes to setScreenView and the view factory's to setListView,
     * in that order, on every call.
     */
    private NewsActivity injectNewsActivity(NewsActivity instance) {
      NewsActivityAccessor.setScreenView(instance, NewsPresenterFactory.create(module));
      NewsActivityAccessor.setListView(instance, NewsViewFactory.create(module));
      return instance;
    }

    @Override
    public void inject(NewsActivity activity) {
      injectNewsActivity(activity);
    }
  }
}
