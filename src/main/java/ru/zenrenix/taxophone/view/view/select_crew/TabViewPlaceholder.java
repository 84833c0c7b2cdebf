/*
 * Shows a fixed three-tab placeholder: it inflates its layout, finds the three tab TextViews and
 * tints each tab's background with the placeholder color. Nothing changes after construction,
 * because onContentReady does nothing.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;

public class TabViewPlaceholder extends BaseOverScrollView {

    private TextView firstTab;
    private TextView secondTab;
    private TextView thirdTab;

    /**
     * Takes an AttributeSet, so it can be declared in XML layouts.
     */
    public TabViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Left empty because the placeholder has no content to load once ready.
     */
    @Override
    protected void onContentReady() {

    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tab_view_placeholder, this, true);
        findTabs();
        applyPlaceholderColor();
    }

    private void findTabs() {
        firstTab = findViewById(R.id.tab00);
        secondTab = findViewById(R.id.tab01);
        thirdTab = findViewById(R.id.tab02);
    }

    private void applyPlaceholderColor() {
        // Each tab's background drawable is tinted with the same color resource, one call per tab.
        AnimationUtils.tintDrawable(getContext(), AnimationUtils.getBackgroundDrawable(firstTab),
                R.color.placeholder_color);
        AnimationUtils.tintDrawable(getContext(), AnimationUtils.getBackgroundDrawable(secondTab),
                R.color.placeholder_color);
        AnimationUtils.tintDrawable(getContext(), AnimationUtils.getBackgroundDrawable(thirdTab),
                R.color.placeholder_color);
    }

}
