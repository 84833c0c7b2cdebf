/*
 * An account card that inflates its layout into itself and hands out its four child views, so the
 * code that binds it sets the icon, title, subtitle and amount directly.
 */
package ru.zenrenix.taxophone.ui.balance_detail.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/**
 * An account's card: its icon, title, subtitle and amount.
 */
public class AccountItemView extends LinearLayout {
    private final ImageView iconImageView;
    private final TextView titleTextView;
    private final TextView subtitleTextView;
    private final TextView valueTextView;

    /**
     * The AttributeSet constructor, so the card can be declared in XML. The layout is attached to
     * this view.
     */
    public AccountItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_account_item_view, this, true);
        iconImageView = findViewById(R.id.account_item_icon);
        titleTextView = findViewById(R.id.account_item_title);
        subtitleTextView = findViewById(R.id.account_item_subtitle);
        valueTextView = findViewById(R.id.account_item_value);
    }

    /**
     * The child views are returned as they are, and callers change them in place.
     */
    public ImageView getIconImageView() {
        return iconImageView;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getSubtitleTextView() {
        return subtitleTextView;
    }

    public TextView getValueTextView() {
        return valueTextView;
    }
}
