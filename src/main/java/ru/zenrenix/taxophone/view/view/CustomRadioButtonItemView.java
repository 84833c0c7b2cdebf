/*
 * A row inflated into itself from its layout, holding a radio image and a title. setChecked only
 * stores the flag and onContentReady draws it, so callers set the flag and then call
 * onContentReady to update the mark.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

/**
 * A choice row with a radio mark and a title; a tap on it tells the listener.
 */
public class CustomRadioButtonItemView extends BaseOverScrollView {
    private final ImageView radioView;
    private final TextView titleView;
    private boolean checked;

    public CustomRadioButtonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_custom_radio_button_item_view, this, true);
        radioView = findViewById(R.id.radio_item_check);
        titleView = findViewById(R.id.radio_item_title);
    }

    public void setTitle(int title) {
        titleView.setText(title);
    }

    public void setChecked(boolean checked) {
        // This does not redraw; the mark changes at the next onContentReady.
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setListener(Runnable listener) {
        // Each call replaces the earlier click listener. The runnable is not given the clicked
        // view.
        setOnClickListener(view -> listener.run());
    }

    /** Shows the radio mark for the checked state. */
    @Override
    public void onContentReady() {
        radioView.setImageResource(checked ? R.drawable.icon_radio_button_active : R.drawable.icon_radio_button_inactive_empty);
    }
}
