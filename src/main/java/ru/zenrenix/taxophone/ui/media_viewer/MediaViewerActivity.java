/*
 * Puts the injected ImagePickerView into the container of the shared layout and connects it to the
 * injected ImagePickerContract, which loads the images, tracks the selection and a full-screen
 * preview, and reports back through the Listener methods here. The URL from the intent becomes the
 * presenter's search query. Back steps down through the preview, then the selection, then the
 * screen itself. The opener's callback sits in a static field that finish reads and clears, so it
 * runs at most once, after the screen closes.
 */
package ru.zenrenix.taxophone.ui.media_viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.di2.MediaViewerActivityComponent;
import app.di3.MediaViewerModule;
import app.imagepicker.ImagePickerContract;
import app.imagepicker.ImagePickerView;

import style.ButtonBackgroundType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The photos of an order's feedback: the device's photos to pick from, opened on the given one
 * when there is one. The picked ones are kept in the image cache; leaving runs the callback its
 * opener handed over, once.
 */
public class MediaViewerActivity extends BaseActivity implements ImagePickerContract.Listener {
    private static final String MEDIA_URL = "MEDIA_URL";

    /**
     * This is static and shared by every instance; a second openMediaViewer before finish replaces
     * it.
     */
    private static OrdersHistoryActivity.FinishCallback finishCallback;

    public ImagePickerContract presenter;
    public ImagePickerView view;
    private TopBarView topBar;

    public static void openMediaViewer(Context context, OrdersHistoryActivity.FinishCallback callback, String url) {
        finishCallback = callback;
        context.startActivity(new Intent(context, MediaViewerActivity.class).putExtra(MEDIA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        MediaViewerActivityComponent.builder().setModule(new MediaViewerModule(this)).build().inject(this);
        ((ViewGroup) findViewById(R.id.container)).addView((View) view);
        topBar = findViewById(R.id.top_bar_view);
        topBar.setTitle(getString(R.string.media_viewer_title));
        topBar.setClickListener(v -> onBackPressed());
        // The action button belongs to the injected view's layout but is found through the
        // activity; a tap runs whatever top bar action the presenter offers at that moment.
        findViewById(R.id.media_viewer_action).setOnClickListener(v -> presenter.getTopBarAction().onAction());
        presenter.attachView(view);
        presenter.setListener(this);
        // If no URL was given, the extra is null and a null query is set, the same value that back
        // sets.
        presenter.setSearchQuery(getIntent().getStringExtra(MEDIA_URL));
        // Images are requested only after the view and the listener are in place.
        presenter.requestImages();
    }

    @Override
    public void setTitle(String title) {
        topBar.setTitle(title);
    }

    @Override
    public void setButtonBackground(ButtonBackgroundType type) {
        topBar.setBackgroundType(type);
    }

    @Override
    public void onRequestStoragePermission() {
        // The presenter receives the activity for the permission request.
        presenter.requestPermissions(this);
    }

    @Override
    public void onSelectionSubmitted() {
        // Submitting closes the screen, which also runs the stored callback.
        finish();
    }

    /**
     * Back closes the photo shown full screen first, then drops the picked ones, then leaves.
     */
    @Override
    public void onBackPressed() {
        if (presenter.hasSearchQuery()) {
            // The query and the preview are cleared together, leaving only the grid state.
            presenter.setSearchQuery(null);
            presenter.clearPreview();
        } else if (presenter.isSelectionMode()) {
            presenter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        OrdersHistoryActivity.FinishCallback callback = finishCallback;
        // The callback is taken and the field nulled before super.finish, so a repeated finish
        // finds nothing to run.
        finishCallback = null;
        super.finish();
        if (callback != null) {
            callback.execute();
        }
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }
}
