/*
 * Builds one payment-option row with an icon, title, comment, amount, check mark, card progress
 * bar and remove-card button, inflated into itself. setIconWithLayout resizes, pads and places the
 * icon and moves the title to match, according to the isGoogle flag. The row's bottom margin is
 * set only once it is attached, when the parent has supplied layout params.
 */
package fl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

public class PaymentOptionItemView extends ConstraintLayout {

    private TextView titleView;
    protected TextView commentView;
    private TextView amountView;
    private ImageView icon;
    private ImageView checkIcon;
    private ProgressBar cardProgress;
    private View contentView;
    private ImageView removeCardButton;

    public PaymentOptionItemView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_payment_options, this, true);

        contentView = findViewById(R.id.item_payment_options_view);
        icon = findViewById(R.id.item_payment_options_icon);
        titleView = findViewById(R.id.item_payment_options_title);
        commentView = findViewById(R.id.item_payment_options_comment);
        amountView = findViewById(R.id.item_payment_options_amount);
        checkIcon = findViewById(R.id.item_payment_options_check);
        cardProgress = findViewById(R.id.item_payment_options_cards_progress);
        removeCardButton = findViewById(R.id.item_payment_card_remove);
    }

    /**
     * Height and width are the base dimensions multiplied by 1.15 when isGoogle is set and left
     * unchanged otherwise. isGoogle also removes the icon padding and uses its own start margin.
     * centerScaleType picks CENTER, which does not scale, over CENTER_INSIDE, which scales down to
     * fit.
     */
    private void applyIconLayout(boolean isGoogle, boolean centerScaleType) {
        MarginLayoutParams iconLayoutParams = (MarginLayoutParams) icon.getLayoutParams();
        // The int cast truncates. Example: a 41 px base times 1.15 is 47.15, which becomes 47 px.
        int height = (int) (getResources().getDimension(R.dimen.payment_item_height) * (isGoogle ? 1.15f : 1.f));
        int width = (int) (getResources().getDimension(R.dimen.payment_item_width) * (isGoogle ? 1.15f : 1.f));
        int margin = (int) (getResources().getDimension(R.dimen.nano_margin));

        iconLayoutParams.height = height;
        iconLayoutParams.width = width;

        if (isGoogle) {
            icon.setPadding(0, 0, 0, 0);
            iconLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.gpay_options_start_margin);
        } else {
            icon.setPadding(margin, margin, margin, margin);
            iconLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.payment_options_start_margin);
        }

        icon.setScaleType(centerScaleType ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_INSIDE);
        icon.setLayoutParams(iconLayoutParams);
        icon.requestLayout();
    }

    /**
     * Runs from onAttachedToWindow because the parent assigns layout params only then. The cast
     * requires a LinearLayout parent, and null params are skipped.
     */
    private void updateBottomMargin() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        if (params != null) {
            params.bottomMargin = (int) getResources().getDimension(R.dimen.micro_margin);
            setLayoutParams(params);
            requestLayout();
        }
    }

    /**
     * With a non-empty comment the title gets no bottom margin, so it sits right above the
     * comment. A null or empty comment gives it small_margin.
     */
    private void updateTitleMargin(String comment) {
        MarginLayoutParams params = (MarginLayoutParams) titleView.getLayoutParams();

        if (comment != null && !comment.isEmpty()) {
            params.bottomMargin = 0;
        } else {
            params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
        }
        titleView.setLayoutParams(params);
    }

    private void setTitleLayout(boolean isGooglePay) {
        MarginLayoutParams titleLayoutParams = (MarginLayoutParams) titleView.getLayoutParams();
        int margin = isGooglePay ? (int) getResources().getDimension(R.dimen.gpay_options_title_start_margin) :
                (int) getResources().getDimension(R.dimen.normal_margin);

        titleLayoutParams.leftMargin = margin;
        titleView.setLayoutParams(titleLayoutParams);
        titleView.requestLayout();
    }

    //==============================Public Methods=============================================================

    public void setRippleBackground() {
        contentView.setBackgroundResource(R.drawable.payment_ripple_no_shadow_background);
    }

    /**
     * The drawable is set first, then the icon is sized, then the title start margin is shifted to
     * match the icon's new width and margin.
     */
    public void setIconWithLayout(Drawable drawable, boolean isGoogle, boolean centerScaleType) {
        icon.setImageDrawable(drawable);

        applyIconLayout(isGoogle, centerScaleType);

        setTitleLayout(isGoogle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateBottomMargin();
    }

    /**
     * Changes only the amount's text colour between primary and secondary; the text itself is left
     * alone.
     */
    public void setActiveAmount(boolean active) {
        (active ? amountView : amountView).setTextColor(ContextCompat.getColor(getContext(), active ?
                R.color.primary_text_color :
                R.color.secondary_text_color));
    }

    public void setActiveTitle(boolean active) {
        (active ? titleView : titleView).setTextColor(ContextCompat.getColor(getContext(), active ?
                R.color.primary_text_color :
                R.color.secondary_text_color));
    }

    public void setAmount(String title) {
        amountView.setText(title);
    }

    public void setCardProgress(boolean isProgress) {
        cardProgress.setVisibility(isProgress ? VISIBLE : GONE);
    }

    public void setCheckIcon(Drawable drawable) {
        checkIcon.setImageDrawable(drawable);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        contentView.setOnClickListener(clickListener);
    }

    /**
     * Affects only the inner content row, and only its focusable and clickable state; the enabled
     * state and this layout itself are left unchanged.
     */
    @Override
    public void setClickable(boolean clickable) {
        contentView.setFocusable(clickable);
        contentView.setClickable(clickable);
    }

    /**
     * The comment view is shown even for an empty string; only the title margin reacts to whether
     * the comment is empty.
     */
    public void setComment(String comment) {
        commentView.setText(comment);

        commentView.setVisibility(VISIBLE);
        updateTitleMargin(comment);
    }

    public void setIcon(int resource) {
        icon.setImageResource(resource);
    }

    public void setRemoveCardClickListener(View.OnClickListener clickListener) {
        removeCardButton.setOnClickListener(clickListener);
    }

    public void setRemoveCardImageVisibility(boolean visible) {
        removeCardButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitle(int title) {
        titleView.setText(title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
