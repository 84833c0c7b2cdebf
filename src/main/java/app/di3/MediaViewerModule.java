package app.di3;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import app.imagepicker.ImagePickerContract;
import app.imagepicker.ImagePickerPresenter;
import app.imagepicker.ImagePickerView;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerView;

/**
 * Hands the photo screen a new picker presenter and a new view, both made on the screen's context.
 */
@Module
public class MediaViewerModule {
    private final Context context;

    public MediaViewerModule(Context context) {
        this.context = context;
    }

    @Provides
    public ImagePickerContract providePresenter() {
        return new ImagePickerPresenter(context);
    }

    @Provides
    public ImagePickerView provideView() {
        return new MediaViewerView(context);
    }
}
