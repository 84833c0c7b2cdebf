/*
 * Single inject method taking a FavoriteActivity to receive its dependencies.
 */
package app.di2;

import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;

public interface FavoriteActivityInjector {

    void inject(FavoriteActivity activity);

}
