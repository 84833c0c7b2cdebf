/*
 * Builds the injector for the feedbacks activity. The builder requires one module, and each inject
 * call sets a presenter and a view, made by that module's factories, on the activity.
 */
package app.di2;

import app.chatlinks.FeedbacksActivityBinder;

import app.di3.FeedbacksModule;
import app.di3.FeedbacksPresenterFactory;
import app.di3.FeedbacksViewFactory;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

public final class FeedbacksActivityComponent {

  public static FeedbacksActivityComponentBuilder builder() {
    return new FeedbacksActivityComponentBuilder();
  }

  public static final class FeedbacksActivityComponentBuilder {
    private FeedbacksModule module;

    private FeedbacksActivityComponentBuilder() {
    }

    public FeedbacksActivityComponentBuilder setModule(FeedbacksModule module) {
      // A null module throws a NullPointerException here.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public FeedbacksActivityInjector build() {
      // Fails with an IllegalStateException when no module was set, so every built injector holds
      // one.
      Preconditions.checkBuilderRequirement(module, FeedbacksModule.class);
      return new FeedbacksActivityComponentImpl(module);
    }
  }

  private static final class FeedbacksActivityComponentImpl
      implements FeedbacksActivityInjector {
    private final FeedbacksModule module;

    private final FeedbacksActivityComponentImpl self = this;

    private FeedbacksActivityComponentImpl(FeedbacksModule moduleParam) {
      this.module = moduleParam;
    }

    /**
     * Both factories are called on every inject, the presenter first.
     */
    private FeedbacksActivity injectFeedbacksActivity(FeedbacksActivity instance) {
      FeedbacksActivityBinder.setPresenter(instance, FeedbacksPresenterFactory.create(module));
      FeedbacksActivityBinder.setView(instance, FeedbacksViewFactory.create(module));
      return instance;
    }

    @Override
    public void inject(FeedbacksActivity activity) {
      injectFeedbacksActivity(activity);
    }
  }
}
