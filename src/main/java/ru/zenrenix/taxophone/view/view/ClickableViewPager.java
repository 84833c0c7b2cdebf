/*
 * Every touch is shown first to a gesture detector, which calls the listener on a single tap, and
 * is then passed on unchanged to the pager, which still scrolls its pages.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager that also reports a tap on its current page; a swipe stays a swipe.
 */
public class ClickableViewPager extends ViewPager {
    private OnViewPagerClickListener listener;
    private final GestureDetector taps;

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) {
                    listener.onViewPagerClick(ClickableViewPager.this);
                }
                // dispatchTouchEvent ignores the detector's answer, so this value does not change
                // how the touch is handled.
                return false;
            }
        });
    }

    public void setOnViewPagerClickListener(OnViewPagerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector is fed before super so it sees each event even when a page consumes it; a
        // drag past the slop is not a tap.
        taps.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public interface OnViewPagerClickListener {
        void onViewPagerClick(ViewPager pager);
    }
}
