/*
 * Runs the settings screen: onCreate injects the presenter and SettingsView, adds that view to the
 * container of the activity_tariffs layout, titles the top bar and sends its click to
 * onBackPressed, then links the presenter to this activity and the view. The presenter calls back
 * here to open language selection, to ask for a drop through DropSettingsDialog, and to restart
 * the app. A confirmed drop returns through onSettingsDropConfirmed to presenter.dropSettings.
 * onDestroy detaches the view before the activity is torn down.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import app.di2.SettingsActivityInjectorFactory;
import app.di3.SettingsModule;
import app.dialogs.DropSettingsDialog;

import settings.SettingsPresenter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The app's settings.
 */
public class SettingsActivity extends BaseActivity implements SettingsPresenter.Callback, DropSettingsDialog.DropSettingsListener {
    public SettingsPresenter presenter;
    public SettingsView view;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        // presenter and view are assigned nowhere in this class, so this injection must run before
        // either is used below.
        SettingsActivityInjectorFactory.builder().setComponent(new SettingsModule(this)).build().inject(this);
        ((ViewGroup) findViewById(R.id.container)).addView(view);
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setTitle(getString(R.string.screen_settings));
        topBar.setClickListener(v -> onBackPressed());
        presenter.setCallback(this);
        // The callback is set before the view is attached, so it is already in place when
        // attachView runs.
        presenter.attachView(view);
    }

    @Override
    public void openLanguageSelection() {
        SelectLangActivity.Companion.start(this);
    }

    @Override
    public void confirmDrop() {
        DropSettingsDialog dialog = new DropSettingsDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "DROP_SETTINGS_DIALOG");
    }

    @Override
    public void onSettingsDropConfirmed() {
        presenter.dropSettings();
    }

    /**
     * The app starts over from its launcher, with no screen of before left under it.
     */
    @Override
    public void restartApp() {
        startActivity(new Intent(this, InitialActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
