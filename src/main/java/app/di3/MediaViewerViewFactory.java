package app.di3;

import app.imagepicker.ImagePickerView;

/**
 * Provide factory for MediaViewerModule's view: every call asks the module for a new one.
 */
public final class MediaViewerViewFactory {
    private MediaViewerViewFactory() {
    }

    public static ImagePickerView create(MediaViewerModule module) {
        return module.provideView();
    }
}
