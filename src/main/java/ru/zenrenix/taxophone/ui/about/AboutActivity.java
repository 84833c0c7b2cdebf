/*
 * Opens the about screen, builds its presenter and view by injection, puts the view in the
 * layout's container, and wires the top bar's back and the guides entry before the presenter is
 * attached and started; the presenter is detached when the activity is destroyed.
 */
package ru.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import app.about.AboutPresenter;
import app.di2.AboutActivityInjectorFactory;
import app.di3.AboutModule;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * About the app: the company, and the guides.
 */
public class AboutActivity extends BaseActivity {
    public AboutPresenter presenter;
    public AboutView view;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        // Injection fills presenter and view, so it must run before view is added to the container
        // below.
        AboutActivityInjectorFactory.builder().setComponent(new AboutModule(this)).build().inject(this);
        ((ViewGroup) findViewById(R.id.container)).addView(view);
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setTitle(getString(R.string.screen_about));
        topBar.setClickListener(v -> onBackPressed());
        view.setOnGuidesClick(v -> GuidesActivity.start(this, false));
        // Attach comes before start so the presenter has a view to render into.
        presenter.attachView(view);
        presenter.start();
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
