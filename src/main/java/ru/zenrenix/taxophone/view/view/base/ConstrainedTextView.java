package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A round button's label: its text is held to two lines, cut with an ellipsis.
 */
public class ConstrainedTextView extends AppCompatTextView {
    private static final int MAX_LINES = 2;

    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLimitedText(String text) {
        setMaxLines(MAX_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
        setText(text);
    }
}
