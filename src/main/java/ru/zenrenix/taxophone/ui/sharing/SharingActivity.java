/*
 * Shows the invite screen: onCreate injects the presenter and SharingView2, adds the view to the
 * container, and sends both the top bar click and the back button to presenter.close instead of
 * finishing directly. The presenter gets this activity as share listener and close as its activity
 * listener, then is attached and started. When a share is requested, onShareSent opens a system
 * chooser with the promo code in a plain-text message. close finishes the screen and runs, once,
 * the Runnable given to start.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.di2.SharingActivityInjectorFactory;
import app.di3.SharingModule;
import sharing.SharingPresenter;
import sharing.SharingView2;

/**
 * Invite friends with the client's promo code, from the menu, after a finished order or from a
 * push. The callback given to start runs when the screen is closed.
 */
public class SharingActivity extends AppCompatActivity implements SharingPresenter.ShareListener {

    public enum Source {
        MENU,
        ORDER_FINISH,
        PUSH
    }

    public interface ActivityListener {
        void onClose();
    }

    private static final String EXTRA_SOURCE = "source";
    /**
     * Held statically from start to close; starting again before close replaces the earlier
     * callback, which then never runs.
     */
    private static Runnable closeCallback;

    public SharingPresenter presenter;
    public SharingView2 sharingView;

    public static void start(Context context, Source source, Runnable onClosed) {
        closeCallback = onClosed;
        // The source travels as its enum name under EXTRA_SOURCE, e.g. "ORDER_FINISH".
        context.startActivity(new Intent(context, SharingActivity.class).putExtra(EXTRA_SOURCE, source.name()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        SharingActivityInjectorFactory.builder().setComponent(new SharingModule(this)).build().inject(this);
        ((ViewGroup) findViewById(R.id.container)).addView((View) sharingView);

        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setTitle(getString(R.string.sharing_title));
        topBar.setClickListener(v -> presenter.close());

        presenter.setShareListener(this);
        presenter.setActivityListener(this::close);
        presenter.attachView(sharingView);
        presenter.start();
    }

    @Override
    public void onBackPressed() {
        presenter.close();
    }

    @Override
    public void onShareSent(String promoCode) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_text, promoCode));
        startActivity(Intent.createChooser(send, getString(R.string.sharing_title)));
    }

    private void close() {
        finish();
        Runnable callback = closeCallback;
        // The field is cleared before the callback runs, so a repeated close does not run it
        // twice.
        closeCallback = null;
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
