/*
 * Builds the injector for the media viewer activity. The builder takes one required module, and
 * each inject call has that module's factories create a presenter and a view, which are set on the
 * activity.
 */
package app.di2;

import app.di3.MediaViewerModule;
import app.di3.MediaViewerPresenterFactory;
import app.di3.MediaViewerViewFactory;

import app.imagepicker.MediaViewerActivityBinder;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

public final class MediaViewerActivityComponent {

  public static MediaViewerActivityComponentBuilder builder() {
    return new MediaViewerActivityComponentBuilder();
  }

  public static final class MediaViewerActivityComponentBuilder {
    private MediaViewerModule module;

    private MediaViewerActivityComponentBuilder() {
    }

    public MediaViewerActivityComponentBuilder setModule(MediaViewerModule module) {
      // Preconditions.checkNotNull turns a null module into a NullPointerException.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public MediaViewerActivityInjector build() {
      // Throws an IllegalStateException when setModule has not been called, so the impl never
      // holds a null module.
      Preconditions.checkBuilderRequirement(module, MediaViewerModule.class);
      return new MediaViewerActivityComponentImpl(module);
    }
  }

  private static final class MediaViewerActivityComponentImpl
      implements MediaViewerActivityInjector {
    private final MediaViewerModule module;

    private final MediaViewerActivityComponentImpl self = this;

    private MediaViewerActivityComponentImpl(MediaViewerModule moduleParam) {
      this.module = moduleParam;
    }

    /**
     * Each call asks both factories again, the presenter first, then the view.
     */
    private MediaViewerActivity injectMediaViewerActivity(MediaViewerActivity instance) {
      MediaViewerActivityBinder.setPresenter(instance, MediaViewerPresenterFactory.create(module));
      MediaViewerActivityBinder.setView(instance, MediaViewerViewFactory.create(module));
      return instance;
    }

    @Override
    public void inject(MediaViewerActivity activity) {
      injectMediaViewerActivity(activity);
    }
  }
}
