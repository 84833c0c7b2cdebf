package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * While interceptable, the layout takes every touch from its children, so its own touch listener
 * sees the whole gesture and decides where each event goes.
 */
public class InterceptableFrameLayout extends FrameLayout {
    private boolean interceptable;

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return interceptable || super.onInterceptTouchEvent(event);
    }
}
