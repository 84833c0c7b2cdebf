package app.imagepicker;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

/**
 * Writes the given presenter and view straight into MediaViewerActivity's fields.
 */
public final class MediaViewerActivityBinder {

    public static void setPresenter(MediaViewerActivity activity, ImagePickerContract presenter) {
        activity.presenter = presenter;
    }

    public static void setView(MediaViewerActivity activity, ImagePickerView view) {
        activity.view = view;
    }
}
