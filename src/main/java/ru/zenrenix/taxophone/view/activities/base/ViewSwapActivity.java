/*
 * Base activity with helpers that put a view into a container. Each helper first detaches the view
 * from its current parent, because a view that still has a parent cannot be added elsewhere.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Активити, которое умеет подменять View в контейнере по id.
 */
public abstract class ViewSwapActivity extends BaseScreenActivity {
    protected void setViewInContainerById(int containerId, View viewToSet) {
        ViewGroup container = findViewById(containerId);
        replaceContainerView(container, viewToSet);
    }

    protected void replaceContainerView(ViewGroup container, View viewToSet) {
        // Removing the view from its old parent and then from the target covers both cases. The
        // view ends up as the container's last child, and requestLayout plus invalidate make the
        // container lay out and redraw.
        ViewParent oldParent = viewToSet.getParent();
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(viewToSet);
        }
        container.removeView(viewToSet);

        container.addView(viewToSet);
        container.requestLayout();
        container.invalidate();
    }

    protected void clearContainer(ViewGroup container) {
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
    }

    protected void setChildViewById(int idView, View viewChild) {
        ViewGroup vtmInfoContainer = findViewById(idView);
        setContainerChild(vtmInfoContainer, viewChild);
    }

    /**
     * A null view or container changes nothing; otherwise the container ends up holding only
     * viewChild.
     */
    protected void setContainerChild(ViewGroup containerView, View viewChild) {
        if (viewChild != null && containerView != null) {
            if (viewChild.getParent() instanceof ViewGroup) {
                ((ViewGroup) viewChild.getParent()).removeView(viewChild);
            }
            containerView.removeAllViews();
            containerView.addView(viewChild);
        }
    }
}
