/*
 * Builds the injector for the guides activity. The builder takes one required module, and every
 * inject call sets a presenter and a view, made from that module, on the activity.
 */
package app.di2;

import app.di3.GuidesModule;
import app.di3.GuidesPresenterFactory;
import app.di3.GuidesViewFactory;

import dagger.internal.Preconditions;

import guides.GuidesActivityBinder;

import ru.zenrenix.taxophone.ui.guides.GuidesActivity;

public final class GuidesActivityComponent {

  public static GuidesActivityComponentBuilder builder() {
    return new GuidesActivityComponentBuilder();
  }

  public static final class GuidesActivityComponentBuilder {
    private GuidesModule module;

    private GuidesActivityComponentBuilder() {
    }

    public GuidesActivityComponentBuilder setModule(GuidesModule module) {
      // A null module throws a NullPointerException.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public GuidesActivityInjector build() {
      // Without a prior setModule call this throws an IllegalStateException.
      Preconditions.checkBuilderRequirement(module, GuidesModule.class);
      return new GuidesActivityComponentImpl(module);
    }
  }

  private static final class GuidesActivityComponentImpl
      implements GuidesActivityInjector {
    private final GuidesModule module;

    private final GuidesActivityComponentImpl self = this;

    private GuidesActivityComponentImpl(GuidesModule moduleParam) {
      this.module = moduleParam;
    }

    /**
     * The factories run on each call, and the presenter is set before the view.
     */
    private GuidesActivity injectGuidesActivity(GuidesActivity instance) {
      GuidesActivityBinder.setPresenter(instance, GuidesPresenterFactory.create(module));
      GuidesActivityBinder.setView(instance, GuidesViewFactory.create(module));
      return instance;
    }

    @Override
    public void inject(GuidesActivity activity) {
      injectGuidesActivity(activity);
    }
  }
}
