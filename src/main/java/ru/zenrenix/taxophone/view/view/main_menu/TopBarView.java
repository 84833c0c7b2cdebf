package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

import style.ButtonBackgroundType;

/**
 * A screen's top bar: a back button and the screen's title.
 */
public class TopBarView extends LinearLayout {
    /** A screen's own action in its top bar, e.g. the profile's sign-out. */
    public interface ActionListener {
        void onAction();
    }

    private final ImageView backButton;
    private final TextView titleView;
    private final ImageView photoView;
    private final TextView subtitleView;
    private OnClickListener clickListener;
    private boolean closeByTouching;

    public TopBarView(Context context) {
        this(context, null);
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        backButton = new ImageView(context);
        backButton.setId(R.id.top_bar_back);
        backButton.setImageResource(R.drawable.ic_arrow);
        backButton.setContentDescription(context.getString(R.string.top_bar_back));
        titleView = new TextView(context);
        titleView.setId(R.id.top_bar_title);
        photoView = new ImageView(context);
        photoView.setId(R.id.top_bar_photo);
        photoView.setVisibility(GONE);
        subtitleView = new TextView(context);
        subtitleView.setId(R.id.top_bar_subtitle);
        subtitleView.setVisibility(GONE);
        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        titles.addView(titleView);
        titles.addView(subtitleView);
        addView(backButton);
        addView(photoView);
        addView(titles);
        setOnClickListener(v -> {
            if (closeByTouching && clickListener != null) {
                clickListener.onClick(v);
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Runs on a tap of the back button.
     */
    public void setClickListener(OnClickListener listener) {
        clickListener = listener;
        backButton.setOnClickListener(listener);
    }

    /**
     * Whether a tap anywhere on the bar, not only on the back button, runs the click listener.
     */
    public void setCloseByTouching(boolean closeByTouching) {
        this.closeByTouching = closeByTouching;
    }

    public void setShouldShowTitle(boolean show) {
        titleView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTitleAndSubtitle(String title, String subtitle) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * A photo before the title, e.g. the driver's in the chat; null shows none.
     */
    public void setDriverPhoto(Drawable photo) {
        photoView.setImageDrawable(photo);
        photoView.setVisibility(photo != null ? VISIBLE : GONE);
    }

    /**
     * The bar has no action button of its own: only the back button's visibility applies.
     */
    public void setButtonsVisible(boolean backVisible, boolean actionVisible) {
        backButton.setVisibility(backVisible ? VISIBLE : GONE);
    }

    public void setBackgroundType(ButtonBackgroundType type) {
        backgroundType = type;
        setBackgroundColor(type == ButtonBackgroundType.WHITE ? Color.WHITE : Color.TRANSPARENT);
    }

    public void setBackBackgroundType(ButtonBackgroundType type) {
        backBackgroundType = type;
        backButton.setBackgroundColor(type == ButtonBackgroundType.WHITE ? Color.WHITE : Color.TRANSPARENT);
    }

    /**
     * Lays the bar out anew once its content is set.
     */
    public void prepareLayout() {
        requestLayout();
    }

    public void refreshLayout() {
        requestLayout();
        invalidate();
    }

    // Kotlin callers set the members below as properties, which needs their getters too.
    private ButtonBackgroundType backgroundType;
    private ButtonBackgroundType backBackgroundType;

    public boolean getShouldShowTitle() {
        return titleView.getVisibility() == VISIBLE;
    }

    public void setupButtons(boolean backVisible, boolean actionVisible) {
        setButtonsVisible(backVisible, actionVisible);
    }

    public ButtonBackgroundType getBackgroundType() {
        return backgroundType;
    }

    public ButtonBackgroundType getBackBackgroundType() {
        return backBackgroundType;
    }

    public OnClickListener getClickListener() {
        return clickListener;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void updateView() {
        refreshLayout();
    }

    /**
     * Lays the title out anew after its text or visibility changed.
     */
    public void updateTitle() {
        titleView.requestLayout();
    }
}
