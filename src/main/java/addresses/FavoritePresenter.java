/*
 * Presenter contract for the favorite-address screen, tied to FavoriteAddressView through MvpView.
 * It covers lifecycle hooks, mode changes through FavoriteAddressMode, save and validation
 * queries, and a nested listener through which the presenter reaches its host for keyboard
 * handling, picked addresses, shortcut and id intents, and change notices. The defaults make
 * map-ready, pause and resume no-ops, canSave and isAddressValid false, and save empty, so
 * implementers override only what they use.
 */
package addresses;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import base.BaseDialogFragment;

import mvp.MvpView;

import analytics.Analytics;

public interface FavoritePresenter extends MvpView<FavoriteAddressView> {
    void onStart();

    default void onMapReady() {
    }

    default void onPause() {
    }

    default void onResume() {
    }

    void onDestroy();

    void onBackPressed();

    void setLoading(boolean loading);

    void onAddressConfirmed();

    /**
     * ShortcutManager exists only from Android API level 25, so callers on older systems have none
     * to pass.
     */
    void createShortcuts(ShortcutManager shortcutManager);

    void setInteractionListener(FavoritePresenter.FavoriteInteractionListener listener);

    default boolean canSave() {
        return false;
    }

    boolean isSearchActive();

    default boolean isAddressValid() {
        return false;
    }

    FavoriteAddressMode getMode();

    Analytics getNavigator();

    default void save() {
    }

    void changeMode(FavoriteAddressMode mode);

    public interface FavoriteInteractionListener {
        void call();

        void onShowKeyboard(View view);

        void onHideKeyboard(View view);

        void onAddressPicked(BaseDialogFragment dialog, String text);

        void onSearchCleared();

        Intent createIntentForId(long id);

        void onFavoritesChanged();

        /**
         * Takes a boxed Integer, unlike createIntentForId's long, so a null id can reach it.
         */
        Intent createShortcutIntent(Integer id);
    }

    boolean hasUnsavedChanges();

    boolean isCompleted();

    void showTopBar();

    void trackFavoritesOpened();

    void hideSearch();

    void onScreenOpened();

    void showAddressLostDialog();

    void initView();
}
