package addresses;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import base.BaseDialogFragment;

import mvp.MvpView;

import analytics.Analytics;

/**
 * Presenter of the favorite-address screen. The host forwards its lifecycle events here, and
 * getMode reports the current FavoriteAddressMode.
 */
public interface FavoritePresenter extends MvpView<FavoriteAddressView> {
    void onStart();

    void onMapReady();

    void onPause();

    void onResume();

    void onDestroy();

    void onBackPressed();

    void setLoading(boolean loading);

    void onAddressConfirmed();

    void createShortcuts(ShortcutManager shortcutManager);

    void setInteractionListener(FavoritePresenter.FavoriteInteractionListener listener);

    boolean canSave();

    boolean isSearchActive();

    boolean isAddressValid();

    FavoriteAddressMode getMode();

    Analytics getNavigator();

    void save();

    void changeMode(FavoriteAddressMode mode);

    /**
     * Actions handed back to the host screen: calling, keyboard handling, picked addresses and
     * building intents by id.
     */
    public interface FavoriteInteractionListener {
        void call();

        void onShowKeyboard(View view);

        void onHideKeyboard(View view);

        void onAddressPicked(BaseDialogFragment dialog, String text);

        void onSearchCleared();

        Intent createIntentForId(long id);
    }
}
