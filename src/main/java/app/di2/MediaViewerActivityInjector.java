/*
 * Single inject method taking a MediaViewerActivity to receive its dependencies.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

public interface MediaViewerActivityInjector {

    void inject(MediaViewerActivity activity);

}
