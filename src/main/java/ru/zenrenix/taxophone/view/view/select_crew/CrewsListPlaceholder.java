/*
 * Inflates a fixed crew list placeholder layout into itself at construction; it has no state, and
 * its onContentReady is empty.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class CrewsListPlaceholder extends BaseOverScrollView {

    public CrewsListPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    @Override
    protected void onContentReady() {
    }

    /**
     * The inflated views become direct children of this view.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_list_placeholder, this, true);
    }
}
