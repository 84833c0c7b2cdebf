/*
 * Hosts the favourite-address screen. Injection fills the presenter and view fields, and the view
 * becomes the content. The activity then registers itself as the presenter's interaction listener
 * and attaches, initialises and starts the presenter. Back presses and destruction are passed on
 * to the presenter. The presenter calls back here to show or hide the keyboard, show its dialogs,
 * close the screen and build shortcut intents.
 */
package ru.zenrenix.taxophone.ui.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import addresses.FavoriteAddressMode;
import addresses.FavoriteAddressView;
import addresses.FavoritePresenter;
import app.di2.FavoriteActivityComponent;
import app.di3.FavoriteModule;
import base.BaseDialogFragment;
import ru.zenrenix.taxophone.view.activities.BaseActivity;

/**
 * The user's favorite addresses: the list, adding one by search or on the map, editing and
 * removing them. The presenter drives the view; this screen hosts both and shows the presenter's
 * dialogs.
 */
public class FavoriteActivity extends BaseActivity implements FavoritePresenter.FavoriteInteractionListener {
    public FavoritePresenter presenter;
    public FavoriteAddressView view;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FavoriteActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because injection is what sets view and presenter; the
        // cast then relies on the injected view being an Android View.
        FavoriteActivityComponent.builder().setModule(new FavoriteModule(this)).build().inject(this);
        setContentView((View) view);
        // The listener is set before attachView, initView and onStart, so any callback the
        // presenter makes while starting already reaches this activity.
        presenter.setInteractionListener(this);
        presenter.attachView(view);
        presenter.initView();
        presenter.onStart();
        presenter.trackFavoritesOpened();
    }

    /**
     * Back closes the search panel first; out of the list it asks before dropping what was typed.
     */
    @Override
    public void onBackPressed() {
        if (presenter.isSearchActive()) {
            presenter.hideSearch();
        } else if (presenter.getMode() == FavoriteAddressMode.ADDRESSES_LIST) {
            super.onBackPressed();
        } else if (presenter.hasUnsavedChanges()) {
            // With unsaved edits, back only shows the presenter's confirmation dialog and stays on
            // the screen.
            presenter.showAddressLostDialog();
        } else {
            // In other modes with nothing unsaved, the presenter decides where back leads.
            presenter.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the activity finishes its own teardown.
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void call() {
        // The presenter's call() closes this screen.
        finish();
    }

    @Override
    public void onShowKeyboard(View field) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(field, 0);
    }

    @Override
    public void onHideKeyboard(View field) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    @Override
    public void onAddressPicked(BaseDialogFragment dialog, String text) {
        // The picked text doubles as the fragment's tag in the fragment manager.
        dialog.show(getSupportFragmentManager(), text);
    }

    @Override
    public void onSearchCleared() {
    }

    @Override
    public Intent createIntentForId(long id) {
        return buildFavoriteIntent(id);
    }

    /**
     * The launcher shortcuts follow the changed favourites.
     */
    @Override
    public void onFavoritesChanged() {
        // ShortcutManager exists only from API 25; on older systems the shortcuts are not updated.
        if (Build.VERSION.SDK_INT >= 25) {
            presenter.createShortcuts(getSystemService(ShortcutManager.class));
        }
    }

    @Override
    public Intent createShortcutIntent(Integer id) {
        // The boxed id is widened to long and goes through the same intent builder as
        // createIntentForId.
        return createIntentForId(id);
    }
}
