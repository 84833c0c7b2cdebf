/*
 * A placeholder view for the crew pager. The constructor inflates its own placeholder layout as
 * children of this view, and nothing else changes afterwards.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class CrewsPagerPlaceholder extends BaseOverScrollView {

    public CrewsPagerPlaceholder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_crew_pager_placeholder, this, true);
    }

    /**
     * No work is needed when content becomes ready; the inflated layout stays as it is.
     */
    @Override
    protected void onContentReady() {
    }

}
