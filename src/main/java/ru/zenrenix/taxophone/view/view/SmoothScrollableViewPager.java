/*
 * A ViewPager whose paging can be switched off and whose smooth scrolls always last 400 ms. The
 * constructor swaps the pager's internal Scroller by reflection, and the touch overrides consult
 * scrollEnabled, which setScrollable can change at any time.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class SmoothScrollableViewPager extends ViewPager {
    private boolean scrollEnabled = true;

    public SmoothScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        replaceScroller();
    }

    /**
     * Stores a FixedDurationScroller in ViewPager's private field "mScroller". If that fails, the
     * exception is printed and the pager keeps its default behaviour.
     */
    private void replaceScroller() {
        try {
            // Depends on the private field name inside the AndroidX ViewPager; if the field is
            // absent, the caught exception leaves the default scroller in place.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            FixedDurationScroller fixedDurationScroller = new FixedDurationScroller(getContext());
            scroller.set(this, fixedDurationScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With scrolling off, the pager neither intercepts nor handles touches, so swipes do not
        // page while children still receive events.
        return scrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onTouchEvent(ev);
    }

    public void setScrollable(boolean scrollableFlag) {
        scrollEnabled = scrollableFlag;
    }

    public static class FixedDurationScroller extends Scroller {
        FixedDurationScroller(Context context) {
            // DecelerateInterpolator makes each fixed-length scroll slow down toward its end.
            super(context, new DecelerateInterpolator());
        }

        /**
         * Every call, including those ViewPager times from swipe velocity, runs for 400 ms.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, 400);
        }
    }
}
