package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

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
        addView(backButton);
        addView(titleView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Runs on a tap of the back button.
     */
    public void setClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }
}
