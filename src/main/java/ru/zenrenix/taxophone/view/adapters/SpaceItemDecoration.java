package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Отступы у элеметов. Отступы действуют по горизонтали.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    /**
     * Конструктор.
     * @param context контекст.
     * @param spacingId ID ресурса. Ресурс должен быть objDimension.
     */
    public SpaceItemDecoration(Context context, int spacingId) {
        spacing = (int) context.getResources().getDimension(spacingId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Replaces whatever super set. Only the right edge gets spacing, so every item, including
        // the last, has a gap after it.
        outRect.set(0, 0, spacing, 0);
    }
}
