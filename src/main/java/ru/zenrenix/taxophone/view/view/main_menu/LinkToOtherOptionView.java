/*
 * Inflates a link row with a title, an optional subtitle, an icon and a trailing arrow, and hands
 * its clickable area to the caller for click handling. Content is pushed in through the setters,
 * since onContentReady does nothing. Enabling or disabling the row changes the clickable area, the
 * opacity and the arrow in one step.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class LinkToOtherOptionView extends BaseOverScrollView {

    private TextView linkTitleView;
    private TextView subtitleView;
    private ImageView arrowView;
    private ImageView iconView;
    private View clickableView;

    public LinkToOtherOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_option_view_view, this, true);
        bindViews();
        // The arrow gets its default image when the view is built, so it is never blank.
        setDefaultIcon();
    }

    private void bindViews() {
        linkTitleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_arrow);
        iconView = findViewById(R.id.link_icon);
        clickableView = findViewById(R.id.clickable);
    }

    private void setDefaultIcon() {
        Drawable moreImage = BitmapUtils.getDrawable(R.drawable.ic_attrs_more);
        arrowView.setImageDrawable(moreImage);
    }

    @Override
    protected void onContentReady() {

    }

    public View getClickable() {
        return clickableView;
    }

    /**
     * Disabled rows drop to 45% opacity. The arrow becomes INVISIBLE, which keeps its space so the
     * row's width does not shift.
     */
    public void setClickableState(boolean enabled) {
        clickableView.setEnabled(enabled);
        clickableView.setClickable(enabled);

        if (enabled) {
            setAlpha(1.0f);
            arrowView.setVisibility(VISIBLE);
        } else {
            setAlpha(0.45f);
            arrowView.setVisibility(INVISIBLE);
        }
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setSubtitle(String text) {
        // An empty or null subtitle is set to GONE so it takes up no space, and any text shows it
        // again.
        subtitleView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        subtitleView.setText(text);
    }

    public void setTitle(int resid) {
        linkTitleView.setText(resid);
    }

    public void setTitle(String title) {
        linkTitleView.setText(title);
    }
}
