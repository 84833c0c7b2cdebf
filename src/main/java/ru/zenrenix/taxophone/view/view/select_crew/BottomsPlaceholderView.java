/*
 * Shows a fixed placeholder for three bottom order buttons. The constructor inflates a layout into
 * this view, looks up the three button containers by id, and tints each container's image and text
 * with the placeholder color. Nothing here changes the view after construction.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class BottomsPlaceholderView extends BaseOverScrollView {

    /**
     * Button containers found by id after inflation. Each is null if the layout lacks that id, and
     * the find helpers below tolerate that.
     */
    private ConstraintLayout firstButtonLayout;
    private ConstraintLayout secondButtonLayout;
    private ConstraintLayout thirdButtonLayout;

    public BottomsPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    @Override
    protected void onContentReady() {
    }

    /**
     * A null container yields null instead of a findViewById call on it, and that null is passed
     * on to AnimationUtils.
     */
    @Nullable
    private ImageView findButtonImage(ViewGroup rootLayout) {
        return rootLayout != null ? rootLayout.findViewById(R.id.order_button_image) : null;
    }

    @Nullable
    private TextView findButtonText(ViewGroup rootLayout) {
        return rootLayout != null ? rootLayout.findViewById(R.id.button_text) : null;
    }

    /**
     * Inflation must come first, because the button containers exist as children only after it.
     * Binding must come before tinting, which reads those fields.
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_bottom_view_placeholder, this, true);
        bindButtons();
        applyPlaceholderColors();
    }

    private void bindButtons() {
        firstButtonLayout = findViewById(R.id.btn0_placeholder);
        secondButtonLayout = findViewById(R.id.btn1_placeholder);
        thirdButtonLayout = findViewById(R.id.btn2_placeholder);
    }

    /**
     * Applies the same color to the image and the text of each button, six calls in all, each
     * through an AnimationUtils placeholder getter.
     */
    private void applyPlaceholderColors() {
        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getImagePlaceholder(findButtonImage(firstButtonLayout)),
                R.color.placeholder_color);
        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getTextPlaceholder(findButtonText(firstButtonLayout)),
                R.color.placeholder_color);
        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getImagePlaceholder(findButtonImage(secondButtonLayout)),
                R.color.placeholder_color);
        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getTextPlaceholder(findButtonText(secondButtonLayout)),
                R.color.placeholder_color);
        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getImagePlaceholder(findButtonImage(thirdButtonLayout)),
                R.color.placeholder_color);
        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.getTextPlaceholder(findButtonText(thirdButtonLayout)),
                R.color.placeholder_color);
    }
}
