/*
 * Hosts the news list. The injected screenView is also the NewsPresenter, and listView is the
 * NewsListWrapperView, so both are cast to reach methods outside their interfaces. Tab switches
 * and the edit toggle from the list are forwarded to the presenter. The intent extras set whether
 * the top bar shows, which tab opens first and whether back leaves the whole task.
 */
package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.di2.NewsActivityComponent;
import app.di3.NewsModule;
import app.news.NewsListView;
import app.news.NewsPresenter;
import app.news.NewsScreenView;

import kotlin.Unit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The company's news and discounts.
 */
public class NewsActivity extends AppCompatActivity {
    private static final String EXTRA_SHOW_TOP_BAR = "show_top_bar";
    private static final String EXTRA_TAB = "tab";
    private static final String EXTRA_EXIT = "exit";

    public NewsScreenView screenView;
    public NewsListView listView;

    /**
     * tab 1 opens on the discounts tab, any other on news; with exit, back leaves the app.
     * newsId is -1 from every caller and not read.
     */
    public static void start(Context context, boolean showTopBar, int newsId, int tab, boolean exit) {
        context.startActivity(new Intent(context, NewsActivity.class)
                .putExtra(EXTRA_SHOW_TOP_BAR, showTopBar)
                .putExtra(EXTRA_TAB, tab)
                .putExtra(EXTRA_EXIT, exit));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        NewsActivityComponent.builder().setModule(new NewsModule(this)).build().inject(this);
        // These casts throw ClassCastException if the module binds other implementations; the
        // screen depends on these concrete types.
        NewsPresenter presenter = (NewsPresenter) screenView;
        NewsListWrapperView wrapper = (NewsListWrapperView) listView;
        ((ViewGroup) findViewById(R.id.container)).addView(wrapper);

        // The list is attached before the listeners and the tab selection below reach the
        // presenter.
        screenView.attachView(listView);
        // Kotlin function types return Unit, so each lambda ends with Unit.INSTANCE.
        wrapper.setTabListener(position -> {
            screenView.setSelectedTab(position);
            return Unit.INSTANCE;
        });
        wrapper.setEditListener(edit -> {
            presenter.setEditMode(edit);
            return Unit.INSTANCE;
        });
        TopBarView topBar = findViewById(R.id.top_bar_view);
        presenter.setTopBar(topBar, this::onBackPressed);
        // Without the extra, the top bar is shown.
        screenView.setToolbarVisible(getIntent().getBooleanExtra(EXTRA_SHOW_TOP_BAR, true));
        // Without the extra, -1 is passed on to the presenter.
        screenView.setSelectedTab(getIntent().getIntExtra(EXTRA_TAB, -1));
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(EXTRA_EXIT, false)) {
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity.
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // This pairs with attachView in onCreate.
        screenView.detachView();
        super.onDestroy();
    }
}
