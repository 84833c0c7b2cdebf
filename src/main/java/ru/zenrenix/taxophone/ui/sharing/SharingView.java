/*
 * Inflates layout_sharing_view into a vertical layout and keeps four line TextViews, a link and a
 * share button. Its SharingView2 setters fill the lines by index and attach click lambdas that
 * call the given callbacks. Each call replaces any earlier listener on its view, so the latest
 * callback wins.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import callbacks.Callback0;

import kotlin.Unit;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;

import sharing.SharingView2;

/**
 * The promo code, three lines about what it gives, a link and the share button.
 */
public class SharingView extends LinearLayout implements SharingView2 {
    /**
     * Slots 0 to 3 hold sharing_line_1 to sharing_line_4; the first- to fourth-line setters each
     * write one slot.
     */
    private final TextView[] lines = new TextView[4];
    private final TextView link;
    private final TextView shareButton;

    public SharingView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_sharing_view, this, true);
        lines[0] = findViewById(R.id.sharing_line_1);
        lines[1] = findViewById(R.id.sharing_line_2);
        lines[2] = findViewById(R.id.sharing_line_3);
        lines[3] = findViewById(R.id.sharing_line_4);
        link = findViewById(R.id.sharing_link);
        shareButton = findViewById(R.id.sharing_share);
    }

    @Override
    public void setLinkAction(String phone, Callback0<Unit> onAction) {
        link.setText(phone);
        // The link is made visible whenever it gets text; nothing in this class hides it again.
        link.setVisibility(VISIBLE);
        link.setOnClickListener(v -> onAction.invoke());
    }

    @Override
    public void setShareEnabled(boolean enabled, Callback0<Unit> action) {
        shareButton.setEnabled(enabled);
        // The listener is set even when the button is disabled; a disabled button does not react
        // to taps, so it fires only after a later enabled call.
        shareButton.setOnClickListener(v -> action.invoke());
    }

    @Override
    public void setFirstLineValue(String value) {
        lines[0].setText(value);
    }

    @Override
    public void setSecondLineValue(String value) {
        lines[1].setText(value);
    }

    @Override
    public void setThirdLineValue(String value) {
        lines[2].setText(value);
    }

    @Override
    public void setFourLineValue(String value) {
        lines[3].setText(value);
    }

    @Override
    public void setIcon(ImageView imageView, BackCallback backCallback) {
        imageView.setOnClickListener(v -> backCallback.call());
    }

    /**
     * A tap on the code shares it too.
     */
    @Override
    public void setShareClickHandler(Callback0<Unit> callback) {
        lines[0].setOnClickListener(v -> callback.invoke());
    }
}
