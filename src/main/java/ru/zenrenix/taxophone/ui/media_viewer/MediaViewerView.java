/*
 * Inflates a layout holding a grid, a preview image, a progress indicator, an empty-state text and
 * the action button, and lets the picker presenter switch each of them on or off. The presenter
 * supplies the grid adapter and the column count, and the preview shows only while a bitmap is
 * set. Multi-select is always reported as on.
 */
package ru.zenrenix.taxophone.ui.media_viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.grid.ImageGridAdapter;
import app.imagepicker.ImagePickerView;

import ru.zenrenix.taxophone.R;

/**
 * The device's photos as a grid to pick from, or one of them full screen, with the button that
 * attaches the picked ones.
 */
public class MediaViewerView extends FrameLayout implements ImagePickerView {
    private final RecyclerView grid;
    private final ImageView preview;

    public MediaViewerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_media_viewer_view, this, true);
        grid = findViewById(R.id.media_viewer_grid);
        preview = findViewById(R.id.media_viewer_preview);
    }

    @Override
    public void hideProgress() {
        findViewById(R.id.media_viewer_progress).setVisibility(GONE);
    }

    @Override
    public void setEmptyState(boolean isEmpty) {
        findViewById(R.id.media_viewer_empty).setVisibility(isEmpty ? VISIBLE : GONE);
    }

    @Override
    public void showImageGrid(ImageGridAdapter adapter, int columnCount) {
        // A new layout manager is made on each call, so a changed column count takes effect; with
        // 3, the images sit three to a row.
        grid.setLayoutManager(new GridLayoutManager(getContext(), columnCount));
        grid.setAdapter(adapter);
    }

    @Override
    public void showPreview(Bitmap bitmap) {
        preview.setImageBitmap(bitmap);
        // A null bitmap clears the preview and hides it.
        preview.setVisibility(bitmap != null ? VISIBLE : GONE);
    }

    @Override
    public void setActionButtonVisible(boolean isVisible) {
        // The button is looked up on each call; the activity finds the same id to set its click
        // handler.
        findViewById(R.id.media_viewer_action).setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public boolean isInMultiSelectMode() {
        // This is fixed at true, so the presenter always sees this view as multi-select.
        return true;
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
