/*
 * Shows a link row whose title comes from a string resource and whose side padding depends on a
 * display mode. Both are applied during onContentReady. setTextResource and setDisplayMode only
 * store values. The subtitle, colour, arrow and bold setters act at once. The subtitle's
 * visibility is only recomputed in onContentReady, so a subtitle set later keeps its old
 * visibility until onContentReady runs again.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class LinkToOtherViewView extends BaseOverScrollView {

    private TextView titleView;
    private TextView subtitleView;
    private DisplayMode displayMode;
    /**
     * Zero means no resource has been set, and applyTextResource then leaves the title as it is.
     */
    private int textResourceId;

    public LinkToOtherViewView(Context context) {
        super(context);
        initView();
    }

    public LinkToOtherViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Uses medium_margin on both sides and no vertical padding.
     */
    private void setLayoutToOrderFinish(View view) {
        int paddingSide = (int) getResources().getDimension(R.dimen.medium_margin);
        view.setPadding(paddingSide, 0, paddingSide, 0);
    }

    /**
     * Uses small_margin on both sides and no vertical padding.
     */
    private void setLayoutToRequirement(View view) {
        int paddingSide = (int) getResources().getDimension(R.dimen.small_margin);
        view.setPadding(paddingSide, 0, paddingSide, 0);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_view_view, this, true);
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
    }

    private void updateSubtitleVisibility() {
        final CharSequence cs = subtitleView.getText();
        // Empty or missing text hides the subtitle with GONE, so it takes up no space.
        final boolean empty = (cs == null || cs.toString().isEmpty());
        subtitleView.setVisibility(empty ? GONE : VISIBLE);
    }

    private void applyTextResource() {
        if (textResourceId != 0) {
            String text = getResources().getString(textResourceId);

            // Every ellipsis character is removed. For example, "More…" is shown as "More".
            if (text.contains("\u2026")) {
                text = text.replace("\u2026", "");
            }

            titleView.setText(text);
        }
    }

    private void applyLayoutPadding() {
        View rootView = findViewById(R.id.link_root);
        // Any mode other than REQUIREMENT gets the order-finish padding. A null mode never reaches
        // this method.
        if (displayMode == DisplayMode.REQUIREMENT) {
            setLayoutToRequirement(rootView);
        } else {
            setLayoutToOrderFinish(rootView);
        }

        // Requests a new layout so the padding change is measured.
        rootView.requestLayout();
    }

    public View getClickable() {
        return findViewById(R.id.clickable);
    }

    @Override
    public void onContentReady() {
        applyTextResource();
        // With no display mode set, the padding from the layout file stays in place.
        if (displayMode != null) {
            applyLayoutPadding();
        }
        updateSubtitleVisibility();
    }

    public void setArrowColor(int color) {
        ((ImageView)findViewById(R.id.link_icon)).setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, color));
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
    }

    public void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    public void setSubtitleResource(int resid) {
        subtitleView.setText(resid);
    }

    public void setTextColor(int color) {
        // The same colour resource is applied to both the title and the subtitle.
        titleView.setTextColor(ContextCompat.getColor(getContext(), color));
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    public void setTextResource(int resid) {
        textResourceId = resid;
    }

    public void applyBoldTitle() {
        titleView.setTypeface(null, Typeface.BOLD);
    }

    public enum DisplayMode { REQUIREMENT, ORDER_FINISH }
}
