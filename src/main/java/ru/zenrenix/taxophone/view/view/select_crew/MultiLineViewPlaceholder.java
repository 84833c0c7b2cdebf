/*
 * A two-line placeholder whose lines callers can show or hide. The constructor inflates the
 * layout, binds both line views and tints their backgrounds. setDoubleLineMode and resetLines then
 * switch their visibility, and stopAnimation clears both. Until a caller switches them, their
 * visibility is whatever the layout declares.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class MultiLineViewPlaceholder extends BaseOverScrollView {

    private TextView firstLine;
    private TextView secondLine;

    public MultiLineViewPlaceholder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_order_state_double_line_view_placeholder2, this, true);
        // Binding must come before tinting, because the tint calls read the fields that bindViews
        // fills.
        bindViews();
        applyPlaceholderColors();
    }

    private void bindViews() {
        firstLine = findViewById(R.id.ph_line_0);
        secondLine = findViewById(R.id.ph_line_1);
    }

    private void applyPlaceholderColors() {
        AnimationUtils.setTint(getContext(), AnimationUtils.getBackground(firstLine), R.color.placeholder_color);
        AnimationUtils.setTint(getContext(), AnimationUtils.getBackground(secondLine), R.color.placeholder_color);
    }

    @Override
    protected void onContentReady() {

    }

    /**
     * The second line is always made visible. The flag only decides whether the first line is
     * VISIBLE or GONE, so false leaves one visible bar.
     */
    public void setDoubleLineMode(boolean firstIsVisible) {
        if (firstIsVisible) {
            firstLine.setVisibility(View.VISIBLE);
        } else {
            firstLine.setVisibility(View.GONE);
        }
        secondLine.setVisibility(View.VISIBLE);
    }

    public void resetLines() {
        // GONE rather than INVISIBLE, so the hidden lines take no layout space.
        firstLine.setVisibility(View.GONE);
        secondLine.setVisibility(View.GONE);
    }

    /**
     * Stops whatever animation its lines run, e.g. a loading pulse, leaving them as they are.
     */
    public void stopAnimation() {
        firstLine.clearAnimation();
        secondLine.clearAnimation();
    }
}
