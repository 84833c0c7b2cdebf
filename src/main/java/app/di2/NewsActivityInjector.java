/*
 * Single inject method taking a NewsActivity to receive its dependencies.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public interface NewsActivityInjector {

    void inject(NewsActivity activity);

}
