/*
 * A one-bar placeholder built from the layout_order_state_single_line_view_placeholder2 resource.
 * Inflation, the lookup of ph_line and a background tint with placeholder_color all happen in the
 * constructor, and onContentReady does nothing.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class SingleLineViewPlaceholder2 extends BaseOverScrollView {

    private TextView line;

    public SingleLineViewPlaceholder2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_single_line_view_placeholder2, this, true);
        // The order matters: ph_line exists only after inflation, and the tint reads the line
        // field, which stays unset until bindViews runs.
        bindViews();
        applyPlaceholderColor();
    }

    private void bindViews() {
        line = findViewById(R.id.ph_line);
    }

    private void applyPlaceholderColor() {
        AnimationUtils.setTint(getContext(), AnimationUtils.getBackground(line), R.color.placeholder_color);
    }

    @Override
    protected void onContentReady() {

    }
}
