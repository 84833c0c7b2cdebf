/*
 * Inflates a fixed layout into itself at construction and shows it unchanged; ComboCrewInfoView
 * toggles its visibility around crew loading.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class CrewSelectedViewPlaceholder extends BaseOverScrollView {

    public CrewSelectedViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    @Override
    protected void onContentReady() {
    }

    /**
     * Attaches the inflated views directly to this view.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_crew_selected_view_placeholder, this, true);
    }
}
