package app.di3;

import app.imagepicker.ImagePickerContract;

/**
 * Provide factory for MediaViewerModule's presenter: every call asks the module for a new one.
 */
public final class MediaViewerPresenterFactory {
    private MediaViewerPresenterFactory() {
    }

    public static ImagePickerContract create(MediaViewerModule module) {
        return module.providePresenter();
    }
}
