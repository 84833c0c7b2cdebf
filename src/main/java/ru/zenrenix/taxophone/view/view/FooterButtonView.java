package ru.zenrenix.taxophone.view.view;

import android.text.style.StrikethroughSpan;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * The wide button at the bottom of a panel: a label, or a spinner while its request runs. Taps go
 * to the click listener only while it is neither disabled nor in progress.
 */
public class FooterButtonView extends FrameLayout {
    private final TextView textView;
    private final ProgressBar progressView;
    private OnClickListener clickListener;
    private boolean inProgress;
    private boolean disabled;

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_footer_button_view, this, true);
        textView = findViewById(R.id.footer_button_text);
        progressView = findViewById(R.id.footer_button_progress);
        super.setOnClickListener(v -> {
            if (clickListener != null && !inProgress && !disabled && isEnabled()) {
                clickListener.onClick(v);
            }
        });
    }

    public void setText(int textRes) {
        label = getContext().getString(textRes);
        showLabel();
    }

    public void setTextColor(int colorRes) {
        textView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * While in progress the label gives way to the spinner.
     */
    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        progressView.setVisibility(inProgress ? VISIBLE : GONE);
        textView.setVisibility(inProgress ? INVISIBLE : VISIBLE);
    }

    /**
     * A disabled button is dimmed and ignores taps.
     */
    public void setButtonDisabled(boolean disabled) {
        this.disabled = disabled;
        setAlpha(disabled ? 0.5f : 1f);
    }

    /**
     * How a price and its text share the button: on one line ("Order 500") or on two.
     */
    public enum TextLayout {
        DOUBLE_WORD, DOUBLE_LINE
    }

    private CharSequence label;
    private String withoutDiscountPrice;

    /**
     * In the error state the button tells why the order can't go yet: it is dimmed; a tap still
     * reaches the order's checks, whose dialog says what to do.
     */
    public void setErrorState(boolean error) {
        setAlpha(error ? 0.5f : 1f);
    }

    public void setPriceAndText(String price, int textRes, TextLayout layout) {
        setPriceAndLabel(price, getContext().getString(textRes), layout);
    }

    /**
     * The label with the price after it, on the same line or the next; a null price shows the
     * label alone.
     */
    public void setPriceAndLabel(String price, String text, TextLayout layout) {
        label = price == null ? text : text + (layout == TextLayout.DOUBLE_LINE ? "\n" : " ") + price;
        showLabel();
    }

    /**
     * The price before the discount, struck out after the label; null for none.
     */
    public void setWithoutDiscountPrice(String price) {
        withoutDiscountPrice = price;
        showLabel();
    }

    private void showLabel() {
        if (withoutDiscountPrice == null) {
            textView.setText(label);
            return;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(label).append(" ");
        int start = text.length();
        text.append(withoutDiscountPrice);
        text.setSpan(new StrikethroughSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text);
    }
}
