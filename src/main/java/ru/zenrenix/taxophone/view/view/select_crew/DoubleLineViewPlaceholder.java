/*
 * A placeholder with two bars. The constructor inflates a two-line layout into this view, finds
 * both line views and tints their backgrounds with the placeholder colour. Nothing happens when
 * content becomes ready.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class DoubleLineViewPlaceholder extends BaseOverScrollView {

    private TextView firstLine;
    private TextView secondLine;

    public DoubleLineViewPlaceholder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_order_state_double_line_view_placeholder, this, true);
        // Binding must follow inflation, because the ph_line ids exist only once the layout has
        // been added as children.
        bindViews();
        applyPlaceholderColors();
    }

    private void bindViews() {
        firstLine = findViewById(R.id.ph_line_0);
        secondLine = findViewById(R.id.ph_line_1);
    }

    private void applyPlaceholderColors() {
        // The tint goes on each line's background drawable, reached through AnimationUtils, and
        // uses the placeholder_color resource.
        AnimationUtils.setTint(getContext(), AnimationUtils.getBackground(firstLine), R.color.placeholder_color);
        AnimationUtils.setTint(getContext(), AnimationUtils.getBackground(secondLine), R.color.placeholder_color);
    }

    @Override
    protected void onContentReady() {

    }
}
