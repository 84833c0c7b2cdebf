package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decorations shared by the app's lists.
 */
public class RecyclerDecorations {

    /**
     * A gap of {@code between} under every item but the last, and {@code side} on the left and
     * right of each item.
     */
    public static class Spacing extends RecyclerView.ItemDecoration {

        private final int between;
        private final int side;

        public Spacing(int between, int side) {
            this.between = between;
            this.side = side;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int count = state.getItemCount();
            outRect.set(side, 0, side, position != RecyclerView.NO_POSITION && position < count - 1 ? between : 0);
        }
    }
}
