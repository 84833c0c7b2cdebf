package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;

/**
 * The base of the screens that publish the favorite-address shortcuts of the launcher.
 */
public abstract class FavoriteShortcutActivity extends NetworkAwareActivity {

    /**
     * The intent a launcher shortcut of the favorite address with this id opens.
     */
    protected abstract Intent buildFavoriteIntent(long id);
}
