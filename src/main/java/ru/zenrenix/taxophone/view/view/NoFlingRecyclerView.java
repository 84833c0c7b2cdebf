package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list that stops where the finger leaves it: a fling does not carry it on.
 */
public class NoFlingRecyclerView extends RecyclerView {

    public NoFlingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return false;
    }
}
