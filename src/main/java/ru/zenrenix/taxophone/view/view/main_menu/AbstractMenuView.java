/*
 * Abstract base for main-menu panels on BaseOverScrollView: subclasses must implement setActive to
 * switch their active state and clearSubscriptions to release what they subscribed to.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public abstract class AbstractMenuView extends BaseOverScrollView {

    public AbstractMenuView(Context context) {
        super(context);
    }

    public AbstractMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setActive(boolean activeState);
    public abstract void clearSubscriptions();
}
