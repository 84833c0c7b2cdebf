/*
 * Puts GuidesView into the container of the shared layout and hands it to the injected
 * GuidesPresenter, which drives the pages and reports the end through onGuidesFinished. The
 * fromStart flag given to start travels as an intent extra. When it is set, every way of leaving
 * (the back key, the top bar arrow or the last page) opens the main screen before this one closes.
 */
package ru.zenrenix.taxophone.ui.guides;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import app.di2.GuidesActivityComponent;
import app.di3.GuidesModule;
import app.guides.GuidesPresenter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The guides: pages that show a new user how the app works. Opened by the start screen, it goes
 * on to the main screen when it closes.
 */
public class GuidesActivity extends BaseActivity implements GuidesPresenter.Callback {
    private static final String EXTRA_FROM_START = "FROM_START";

    public GuidesPresenter presenter;
    public GuidesView view;

    public static void start(Context context, boolean fromStart) {
        Intent intent = new Intent(context, GuidesActivity.class);
        // Read back in onBackPressed, where a missing extra counts as false.
        intent.putExtra(EXTRA_FROM_START, fromStart);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        // Injection comes first, because view and presenter are null until then.
        GuidesActivityComponent.builder().setModule(new GuidesModule(this)).build().inject(this);
        ((ViewGroup) findViewById(R.id.container)).addView(view);
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setTitle(getString(R.string.screen_guides));
        topBar.setClickListener(v -> onBackPressed());
        // The view is attached and the callback set before start, so the first page that start
        // shows has both.
        presenter.attachView(view);
        presenter.setCallback(this);
        presenter.start();
    }

    @Override
    public void onGuidesFinished() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The main screen is started before super closes this one.
        if (getIntent().getBooleanExtra(EXTRA_FROM_START, false)) {
            MainActivity.start2(this);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
