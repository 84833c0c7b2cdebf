/*
 * Shows the contact links screen. It inflates a layout with a container and a top bar, then
 * injects the presenter and view and puts the view into the container. After setting the title and
 * the back tap, it attaches the view and asks the presenter to load the links. The presenter is
 * released when the activity is destroyed.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.chatlinks.ChatLinksContract;
import app.chatlinks.FeedbacksViewContract;
import app.di2.FeedbacksActivityComponent;
import app.di3.FeedbacksModule;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The ways to contact the taxi company: its phone, e-mail and messengers.
 */
public class FeedbacksActivity extends BaseActivity {
    public ChatLinksContract presenter;
    public FeedbacksViewContract view;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbacksActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        // Injection runs after the layout exists but before the view is added, because the view
        // instance comes from injection.
        FeedbacksActivityComponent.builder().setModule(new FeedbacksModule(this)).build().inject(this);
        ((ViewGroup) findViewById(R.id.container)).addView((View) view);
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setTitle(getString(R.string.screen_feedbacks));
        // A tap on the top bar acts like the back button.
        topBar.setClickListener(v -> onBackPressed());
        // The view is attached before loadLinks so that the loaded links have somewhere to be
        // shown.
        presenter.attachView(view);
        presenter.loadLinks();
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }
}
