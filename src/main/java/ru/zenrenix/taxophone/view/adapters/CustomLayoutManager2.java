/*
 * Linear layout manager whose smooth scrolls stop with the target item's start aligned to the
 * list's start edge, at a fixed speed.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLayoutManager2 extends LinearLayoutManager {
    public CustomLayoutManager2(Context context) {
        super(context);
    }

    public CustomLayoutManager2(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView view, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new StartSmoothScroller(view.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private static class StartSmoothScroller extends LinearSmoothScroller {
        StartSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Example: box start 16 and view start 300 give -284, moving the view back until both
            // starts meet; the end edges and the snap preference play no part.
            return boxStart - viewStart;
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // A pace of 50 ms per inch; at 320 dpi that is about 0.156 ms per pixel.
            return 50f/displayMetrics.densityDpi;
        }
    }
}
