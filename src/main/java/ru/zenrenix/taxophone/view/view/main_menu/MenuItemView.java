/*
 * Inflates the row layout into this LinearLayout and keeps its six child views in final fields;
 * each setter then writes to one or two of them. The visibility setters decide what shows:
 * setValue hides the value when it is null, and setProgress switches between the progress wheel
 * and the link arrow.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/**
 * A menu row: an icon, a title over a subtitle, a value and a link arrow. While the value loads a
 * progress wheel takes its place.
 */
public class MenuItemView extends LinearLayout {
    private final ImageView iconView;
    private final ImageView linkIconView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView valueView;
    private final ProgressBar progressView;

    public MenuItemView(Context context) {
        super(context);
        // With attachToRoot true, the layout's children are added to this row, so the findViewById
        // calls below can find them; they must run after this line or they return null.
        LayoutInflater.from(context).inflate(R.layout.layout_menu_item_view, this, true);
        iconView = findViewById(R.id.menu_item_icon);
        linkIconView = findViewById(R.id.menu_item_link_icon);
        titleView = findViewById(R.id.menu_item_title);
        subtitleView = findViewById(R.id.menu_item_subtitle);
        valueView = findViewById(R.id.menu_item_value);
        progressView = findViewById(R.id.menu_item_progress);
    }

    public void setTitle(int title) {
        titleView.setText(title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(int subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setSubtitleTypeFaceBold(boolean bold) {
        // A null typeface keeps the default family and applies only the bold or normal style.
        subtitleView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** A null value hides it. */
    public void setValue(String value) {
        valueView.setText(value);
        valueView.setVisibility(value != null ? VISIBLE : GONE);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    /** The padding around the icon, from a dimension resource. */
    public void setIconPadding(int dimenId) {
        // getDimension gives pixels as a float, and the cast truncates, so 12.75 px becomes 12;
        // the same value is used on all four sides.
        int padding = (int) getResources().getDimension(dimenId);
        iconView.setPadding(padding, padding, padding, padding);
    }

    public void setLinkIcon(Drawable icon) {
        linkIconView.setImageDrawable(icon);
    }

    public void setClickListener(Runnable listener) {
        // The Runnable is wrapped as it is, so a null listener throws a NullPointerException only
        // when the row is tapped.
        setOnClickListener(view -> listener.run());
    }

    public void setProgress(boolean inProgress) {
        // true shows the wheel and hides the link arrow, and false does the reverse; the value
        // view is not touched here.
        progressView.setVisibility(inProgress ? VISIBLE : GONE);
        linkIconView.setVisibility(inProgress ? GONE : VISIBLE);
    }
}
