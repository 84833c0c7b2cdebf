/*
 * A labelled switch row with an optional description line below the title. Tapping anywhere in the
 * row clicks the switch when it is enabled, and switch changes reach a CheckedChangeListener as a
 * plain boolean. Setting the description also rewires the switch's bottom constraint and the
 * description's visibility, so an empty description does not leave a blank gap.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class TaxophoneCheckbox extends BaseOverScrollView {
    private ConstraintLayout root;
    private SwitchCompat switchView;
    private TextView titleView;
    private TextView descView;

    public TaxophoneCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
        initViews();
    }

    /**
     * performClick toggles the switch and fires its change listener, just as a direct tap would; a
     * disabled switch makes row taps do nothing.
     */
    private void onRootClicked(View v) {
        if (!switchView.isEnabled()) {
            return;
        }
        switchView.performClick();
    }

    /**
     * Drops the button reference and forwards only the new state; a null listener is ignored.
     */
    private static void notifyCheckedChanged(CheckedChangeListener listener, CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            listener.onCheckedChanged(isChecked);
        }
    }

    private void hideDesc() {
        descView.setVisibility(GONE);
    }

    private void showDesc() {
        descView.setVisibility(VISIBLE);
    }

    /**
     * For empty text the switch's bottom is tied to the root's bottom, so the row height follows
     * the switch; otherwise the constraint is cleared and the description below sets the height.
     * The visibility changes are posted, so they land after the constraint set is applied.
     */
    private void animateDescVisibility(boolean isEmpty) {
        ConstraintSet set = new ConstraintSet();
        set.clone(root);

        if (isEmpty) {
            descView.post(this::hideDesc);
            set.connect(R.id.taxophone_checkbox_switch, ConstraintSet.BOTTOM, R.id.root_view, ConstraintSet.BOTTOM);
        } else {
            descView.post(this::showDesc);
            set.clear(R.id.taxophone_checkbox_switch, ConstraintSet.BOTTOM);
        }

        set.applyTo(root);

        requestLayout();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.layout_taxophone_checkbox, this, true);

        root = rootView.findViewById(R.id.root_view);
        switchView = rootView.findViewById(R.id.taxophone_checkbox_switch);
        titleView = rootView.findViewById(R.id.taxophone_checkbox_title);
        descView = rootView.findViewById(R.id.taxophone_checkbox_desc);

        // The listener is on this container, so taps on the title or the description also toggle
        // the switch.
        setOnClickListener(this::onRootClicked);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TaxophoneCheckbox);
        // Reads index 0 of the TaxophoneCheckbox styleable as pixels, with 0 when the attribute is
        // absent; only a positive value is applied.
        int extraSpace = (int) typedArray.getDimension(0, 0f);
        typedArray.recycle();

        if (extraSpace > 0) {
            AnimationUtils.applyExtraSpace(this, extraSpace);
        }
    }

    public boolean isSwitchChecked() {
        return switchView.isChecked();
    }

    @Override
    protected void onContentReady() {
        // empty
    }

    public void setChecked(boolean newValue) {
        switchView.setChecked(newValue);
    }

    public void setDescText(String newValue) {
        descView.setText(newValue);
        // Null and empty strings both count as empty and hide the description.
        animateDescVisibility(newValue == null || newValue.isEmpty());
    }

    public void setDescText(int resId) {
        descView.setText(resId);
        // The resource string is looked up again only to test whether it is empty.
        animateDescVisibility(getContext().getResources().getString(resId).isEmpty());
    }

    /**
     * Only the switch is enabled or disabled. The container keeps its own state, and row clicks
     * are ignored while the switch is disabled.
     */
    @Override
    public void setEnabled(boolean state) {
        switchView.setEnabled(state);
    }

    public void setSwitchListener(final CheckedChangeListener l) {
        // Replaces any earlier listener; SwitchCompat also reports changes made through setChecked
        // when the state actually changes.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> notifyCheckedChanged(l, buttonView, isChecked));
    }

    public void setTitleStyleBold(boolean bold) {
        // A null typeface keeps the default family and applies only the bold or normal style.
        titleView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setTitleText(String newValue) {
        titleView.setText(newValue);
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    public interface CheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }
}
