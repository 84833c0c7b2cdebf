/*
 * Builds the injector for the favorites activity. The builder needs one module, and each inject
 * call gets a presenter and a view from that module's factories and sets them on the activity.
 */
package app.di2;

import addresses.FavoriteActivityBinder;

import app.di3.FavoriteModule;
import app.di3.FavoritePresenterFactory;
import app.di3.FavoriteViewFactory;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;

public final class FavoriteActivityComponent {

  public static FavoriteActivityComponentBuilder builder() {
    return new FavoriteActivityComponentBuilder();
  }

  public static final class FavoriteActivityComponentBuilder {
    private FavoriteModule module;

    private FavoriteActivityComponentBuilder() {
    }

    /**
     * Preconditions.checkNotNull throws a NullPointerException for a null module.
     */
    public FavoriteActivityComponentBuilder setModule(FavoriteModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public FavoriteActivityInjector build() {
      // Throws an IllegalStateException if setModule was never called, so build cannot return an
      // injector without a module.
      Preconditions.checkBuilderRequirement(module, FavoriteModule.class);
      return new FavoriteActivityComponentImpl(module);
    }
  }

  private static final class FavoriteActivityComponentImpl
      implements FavoriteActivityInjector {
    private final FavoriteModule module;

    private final FavoriteActivityComponentImpl self = this;

    private FavoriteActivityComponentImpl(FavoriteModule moduleParam) {
      this.module = moduleParam;
    }

    /**
     * The presenter is set before the view, and both factories are asked again on every call.
     */
    private FavoriteActivity injectFavoriteActivity(FavoriteActivity instance) {
      FavoriteActivityBinder.setPresenter(instance, FavoritePresenterFactory.create(module));
      FavoriteActivityBinder.setView(instance, FavoriteViewFactory.create(module));
      return instance;
    }

    @Override
    public void inject(FavoriteActivity activity) {
      injectFavoriteActivity(activity);
    }
  }
}
